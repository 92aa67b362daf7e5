/*
 * A pannable, zoomable View that keeps one Matrix, imageMatrix, mapping content coordinates, for
 * the size given to setContentSize, to view pixels. When the view first gets a non-zero size,
 * applyScale builds an initial scale and offset from scaleMode and sets the zoom-out limit.
 * Touches then go through TouchTracker to TransformCoordinator, whose onChanged callback snapshots
 * the matrix and whose onTransformUpdated callback rebuilds it from that snapshot with clamped
 * zoom and translation. Changes are published through applyMatrix, which refreshes the inverse
 * matrix given to the touch copy and notifies the OnMatrixChangedListener; zoom and translateX/Y
 * are caches read back by loadMatrixValues.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.geometry.Vector2D;
import com.selverel.libs.touch.TouchTracker;
import com.selverel.libs.touch.TransformCoordinator;
import com.selverel.utils.DeviceInfo;

public class ScrollZoomView extends View implements TransformCoordinator.OnChangedListener, TransformCoordinator.OnGestureUpdateListener {
    private static final String TAG = "ScrollZoomView";
    /**
     * Scale modes read by applyScale, which explains how each picks the initial scale; MODE_NONE
     * keeps the current matrix.
     */
    public static final int MODE_TOP_LEFT = 5;
    public static final int MODE_FIT_WIDTH = 1;
    public static final int MODE_FIT_HEIGHT = 2;
    public static final int MODE_FILL = 3;
    public static final int MODE_FIT = 4;

    public static final int MODE_NONE = 6;

    private Matrix imageMatrix = new Matrix();
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_PAN = 1;
    protected static final int STATE_ZOOM = 2;
    protected int touchState = STATE_IDLE;
    boolean needsRefresh = false;
    private float translateX = 0, translateY = 0;
    float zoom = 1.0f;

    /**
     * -1 means no content size has been set; isContentEmpty treats any non-positive side as empty,
     * which disables clamping.
     */
    int contentWidth = -1;
    int contentHeight = -1;

    boolean multitouchSupported = true;

    boolean scrollEnabled = true;
    boolean moveEnabled = true;
    float maxZoom;
    /**
     * -1 means unset, so applyScale derives the zoom-out limit from the content instead.
     */
    float minZoom = -1;

    public int scaleMode = MODE_FIT;

    /**
     * Also blocks touch gestures: onTouchEvent returns before the gesture detector whenever this
     * is set.
     */
    public boolean keepScaleOnResize = false;

    OnMatrixChangedListener matrixListener = null;

    TransformCoordinator gestureDetector = new TransformCoordinator();
    TouchTracker touchTracker = new TouchTracker();
    Vector2D focusPoint = new Vector2D();

    public boolean alignBottom; // when set, clampTranslation keeps the content's bottom edge at or below the view's bottom

    /**
     * Reads only the X scale entry, which equals the zoom while the matrix holds nothing but
     * uniform scales and translations; one static array is shared by all calls.
     */
    @Deprecated
    public static float getScaleFromMatrix(Matrix m){
        float[] mValues = scratchValues;
        m.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    static float[] scratchValues = new float[9];

    int displayWidth;
    int displayHeight;


    //zoom max and mins
    float inverseMinZoom;


    /**
     * Returned by an OnTouchEventListener to steer onTouchEvent: active=false skips gesture
     * handling, and overridden=true makes handled the return value regardless of what the view
     * computed.
     */
    public static class TouchState {
        public boolean handled = false;
        public boolean overridden = false;
        public boolean active = true;

        public void reset(){
            handled = false;
            overridden = false;
            active = true;
        }

        /**
         * @return what a call to an overriden method should return.
         */
        public boolean resolveResult(boolean mixin){
            if(overridden)
                return handled;
            return mixin;
        }

    }

    public interface OnTouchEventListener {
        public TouchState onTouch(ScrollZoomView v, TouchTracker tt);
    }

    /**
     * Used when there is no listener or it returns null; its defaults are active and not
     * overridden, so the view's own result passes through unchanged.
     */
    static TouchState DEFAULT_TOUCH_STATE = new TouchState();

    OnTouchEventListener touchListener;



    public ScrollZoomView(Context context) {
        super(context);
        init();
    }

    public ScrollZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * In edit mode maxZoom is fixed at 2 and no gesture listeners are wired; at run time maxZoom
     * is scaled by the device's dots per cm from DeviceInfo.
     */
    private void init() {
        if (isInEditMode()) {
            maxZoom = 2;
        } else {
            maxZoom = (float)(4.0 * DeviceInfo.getDotsPerCm());
            multitouchSupported = getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");
            Log.d(TAG, "multitouch = " + multitouchSupported);
            gestureDetector.setListener(this);
            gestureDetector.setUpdateListener(this);
            gestureDetector.setEnabled(true);
            touchTracker.setAcceptingPointers(true);
        }
    }


    /**
     * Only a real change reaches onContentSizeChanged; the matrix is not rescaled here.
     */
    public void setContentSize(int width, int height) {
        if (width != contentWidth || height != contentHeight) {
            contentWidth = width;
            contentHeight = height;
            onContentSizeChanged(width, height);
        }
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Taking MSCALE_X as zoom relies on the matrix holding no rotation or skew; onTransformUpdated
     * leaves its rotation delta unused.
     */
    private void loadMatrixValues(){
        float[] mValues = matrixValues;
        imageMatrix.getValues(mValues);
        zoom = mValues[Matrix.MSCALE_X];
        translateX = mValues[Matrix.MTRANS_X];
        translateY = mValues[Matrix.MTRANS_Y];
    }

    protected void trackPointers(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Log.d(TAG, "ACTION DOWN");
                activePointers += event.getPointerCount();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Log.d(TAG, "ACTION UP");
                activePointers -= event.getPointerCount();
                // Floored at zero, so up events without matching down events never make the count
                // negative.
                if (activePointers <= 0) activePointers = 0;
                break;
            }
        }
    }

    public String actionName(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "ACTION_POINTER_DOWN";
            case MotionEvent.ACTION_POINTER_UP:
                return "ACTION_POINTER_UP";
        }
        return "ACTION=" + action + "?";
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setMoveEnabled(boolean enabled) {
        moveEnabled = enabled;
    }

    public boolean getMoveEnabled(){
        return moveEnabled;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * -1 disables the minimum-pointer check in onTouchEvent.
     */
    int minTouches = -1;

    public void setMinTouches(int i) {
        minTouches = i;
    }

    int activePointers = 0;
    Vector2D startPoint = new Vector2D(), lastPoint = new Vector2D();
    boolean gestureActive = false;
    TouchTracker currentTouch = new TouchTracker();

    /**
     * Hook called for each active event before the gesture checks; onTouchEvent ignores its return
     * value.
     */
    public boolean handleTouch(TouchTracker tt){
        return false;
    }

    /**
     * The raw event updates touchTracker, and the copy in currentTouch, which carries the inverse
     * view matrix, is what the listener and handleTouch see. After that, keepScaleOnResize,
     * disabled scrolling or too few pointers each stop the event before the gesture detector and
     * return false, unless the listener overrode the result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchTracker.handleEvent(event);
        currentTouch.updateFrom(touchTracker);

        TouchState ts = null;
        if(touchListener!= null){
            ts = touchListener.onTouch(this,currentTouch);
        }
        if(ts == null) ts = DEFAULT_TOUCH_STATE;

        if(ts.active){
            handleTouch(currentTouch);
            if(keepScaleOnResize)
                return ts.resolveResult(false);
            if (!scrollEnabled)
                return ts.resolveResult(false);
            if (event.getPointerCount() < minTouches)
                return ts.resolveResult(false);
            return ts.resolveResult(gestureDetector.handleTouches(touchTracker));
        } else {
            return ts.resolveResult(false);
        }
    }
    public void setOnTouchEventListener(OnTouchEventListener listener){
        this.touchListener = listener;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Stores the reciprocal used by the zoom-out check: minZoom 0.5 gives inverseMinZoom 2.
     * applyScale later lets minZoom replace its own limit when minZoom is at least 0, or above 0
     * for empty content.
     */
    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        this.inverseMinZoom = 1.0f/minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    /**
     * Keeps the inverse matrix in step with imageMatrix before notifying, so the touch copy and
     * the listener see the same transform; it does not invalidate, so callers do that.
     */
    public void applyMatrix() {

        imageMatrix.invert(inverseMatrix);
        currentTouch.setTransform(inverseMatrix);

        notifyMatrixChanged(imageMatrix);
    }

    public void notifyMatrixChanged(Matrix matrix){
        OnMatrixChangedListener listener = matrixListener;
        if(listener != null)
            listener.onMatrixChanged(this, matrix);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener matrixChangedListener){
        this.matrixListener = matrixChangedListener;
    }

    public OnMatrixChangedListener getOnMatrixChangedListener(){
        return matrixListener;
    }

    public interface OnMatrixChangedListener{
        public void onMatrixChanged(ScrollZoomView view, Matrix m);
    }

    public void onContentSizeChanged(int contentWidth,int contentHeight){

    }

    public boolean hasContent(){
        return contentHeight > 0 && contentWidth > 0;
    }
    public boolean isContentEmpty(){
        return !hasContent();
    }
    /**
     * Shifts the matrix so the view centre never leaves the scaled content's edges, and with
     * alignBottom also keeps the content's bottom at or below the view's bottom. It works from
     * values reloaded from the matrix, does nothing for empty content, and returns whether any
     * shift was made.
     */
    public boolean clampTranslation() {
        boolean appliedscale = false;

        loadMatrixValues();

        if(!isContentEmpty()){
            int scaledWidth = (int) (contentWidth * zoom);
            int scaledHeight = (int) (contentHeight * zoom);

            float contentModRight = -translateX;

            // The content's left edge may not move right of the view centre.
            if (translateX > displayWidth/2) {
                imageMatrix.postTranslate((-translateX+displayWidth/2),0);
                translateX = displayWidth/2;
                appliedscale = true;
            }
            // This holds when the right edge, translateX + scaledWidth, is left of the centre; the
            // shift puts it back on the centre. Example: view width 800 and scaled width 1000
            // allow translateX from -600 to 400.
            if ((contentModRight + displayWidth/2) > scaledWidth) {
                imageMatrix.postTranslate(((contentModRight) + displayWidth/2 - scaledWidth),0);
                translateX = (int)(displayWidth/2 + scaledWidth);
                appliedscale = true;
            }

            // diff is where translateY puts the bottom edge exactly on the view's bottom. Example:
            // view height 1000, scaled height 1500 gives diff -500, so translateY can go no lower
            // than -500.
            if (alignBottom) {
                int diff = displayHeight - scaledHeight;
                if (translateY < diff) {
                    imageMatrix.postTranslate(0,(diff-translateY));
                    translateY = diff;
                    appliedscale = true;
                }
            }

            // Same centre rule vertically: the bottom edge may not rise above the centre and the
            // top edge may not fall below it, so height 1000 and scaled height 1500 allow
            // translateY from -1000 to 500.
            float contentModBottom = -translateY;
            if ((contentModBottom +displayHeight/2) > scaledHeight) {
                imageMatrix.postTranslate(0, ((contentModBottom) +displayHeight/2-scaledHeight));
                translateY = -(int)((int)scaledHeight - displayHeight/2) ;
                appliedscale = true;
            }
            if (translateY > displayHeight/2) {
                imageMatrix.postTranslate(0, displayHeight/2 - translateY);
                translateY = (int)displayHeight/2;
                appliedscale = true;
            }
        }

        return appliedscale;
    }


    public void ensurePointVisible(Vector2D xy){ ensureVisible(xy.x,xy.y); }
    /**
     * Maps a content point to view pixels and, if it lies outside the view, shifts the matrix by
     * the overshoot so the point lands exactly on the nearest edge: a point at view x = -30 moves
     * by +30 to x = 0. Only applyMatrix follows, with no clamping.
     */
    public void ensureVisible(float xin,float yin) {
        boolean applied = false;

        float[] xy = {xin,yin};
        imageMatrix.mapPoints(xy);

        float x = xy[0];
        float y = xy[1];
        float topLeftX = 0;
        float topLeftY = 0;
        float bottomRightX = topLeftX +  (displayWidth);
        float bottomRightY = topLeftY +  (displayHeight);

        Log.d(TAG,"viewport: "+topLeftX+", "+topLeftY+", "+bottomRightX+", "+bottomRightY+"     "+x+", "+y);
        if(x < topLeftX){ // x out of screen
            imageMatrix.postTranslate(topLeftX-x, 0);
            applied = true;
            Log.d(TAG,"viewport ensure in view: x < topLeftX");
        } else if(x > bottomRightX){
            imageMatrix.postTranslate(bottomRightX-x,0);
            applied = true;
            Log.d(TAG,"viewport ensure in view: x > bottomRightX");
        }
        if(y < topLeftY){ // y out of screen
            imageMatrix.postTranslate(0,topLeftY-y);
            applied = true;
            Log.d(TAG,"viewport ensure in view: y < topLeftY");
        } else if(y > bottomRightY){
            imageMatrix.postTranslate(0,bottomRightY-y);
            applied = true;
            Log.d(TAG,"viewport ensure in view: y > bottomRightY");
        }
        if(applied){
            applyMatrix();
        }
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Rebuilds the scale with extraScale, 1 unless set, as the padding added to the zoom-out
     * limit.
     */
    public void resetScale() {
        applyScale(extraScale);
    }
    float extraScale = 1;

    public void setExtraScale(float extraScale){
        this.extraScale = extraScale;
    }

    /**
     * Rebuilds the matrix from scratch for the current view and content sizes; nothing happens
     * until both view sides are positive.
     */
    public void applyScale(float addScale) {


        double zoomCompensation = 1.05;

        if(displayWidth > 0 && displayHeight > 0){
            // Without content the origin is placed at the view centre, and the zoom-out limit
            // comes from addScale or, if positive, from minZoom.
            if(isContentEmpty()){
                this.inverseMinZoom = addScale;

                if(minZoom > 0) this.inverseMinZoom = 1.0f/minZoom;

                imageMatrix.reset();
                imageMatrix.preTranslate(displayWidth/2, displayHeight/2);


                needsRefresh = false;
                applyMatrix();
                invalidate();
            }else{

                // Ratios are content pixels per view pixel. Example: content 2000x1000 in a
                // 1000x1000 view gives 2 and 1; MODE_FIT takes the smaller, 1, leaving the width
                // overflowing, while MODE_FILL takes the larger, 2, shrinking the content to
                // 1000x500 so all of it is inside. MODE_FIT_WIDTH and MODE_TOP_LEFT use the width
                // ratio.
                float scaleFactorW = (float)contentWidth/displayWidth;
                float scaleFactorH = (float)contentHeight/displayHeight;

                if(scaleMode == MODE_FIT) this.inverseMinZoom = scaleFactorW<scaleFactorH?scaleFactorW:scaleFactorH;
                else if(scaleMode == MODE_FILL) this.inverseMinZoom = scaleFactorW>scaleFactorH?scaleFactorW:scaleFactorH;
                else if(scaleMode == MODE_FIT_WIDTH) this.inverseMinZoom = scaleFactorW;
                else if(scaleMode == MODE_FIT_HEIGHT) this.inverseMinZoom = scaleFactorH;
                else if(scaleMode == MODE_TOP_LEFT) this.inverseMinZoom = scaleFactorW;

                Log.d(TAG, "setUpScale width = "+displayWidth +" height = " +displayHeight);
                Log.d(TAG, "setUpScale scaleFactorW = "+scaleFactorW);
                Log.d(TAG, "setUpScale scaleFactorH = "+scaleFactorH);
                Log.d(TAG, "setUpScale scaleFactor = "+inverseMinZoom);

                boolean hasChanged = false;
                // hard scale (previous to min/max)

                if(scaleMode!=MODE_NONE){
                    // Scales by the reciprocal of the chosen ratio, then centres the scaled
                    // content: with ratio 2 above the offsets are (1000-1000)/2 = 0 and
                    // (1000-500)/2 = 250. MODE_TOP_LEFT leaves the content at the view's top left.
                    imageMatrix.reset();
                    imageMatrix.postScale(1/inverseMinZoom, 1/inverseMinZoom);
                    if (scaleMode == MODE_TOP_LEFT) {
                        imageMatrix.postTranslate(0, 0);
                    } else {
                        imageMatrix.postTranslate((displayWidth - contentWidth/inverseMinZoom) / 2,(displayHeight - contentHeight/inverseMinZoom) / 2);
                    }
                    hasChanged = true;
                }

                // limits (zoom out)
                this.inverseMinZoom = scaleFactorW>scaleFactorH?scaleFactorW:scaleFactorH;
                // The zoom-out limit always comes from the larger ratio times 1.05 plus addScale:
                // ratio 2 with addScale 1 gives 4.1, a minimum zoom of about 0.244. A minZoom of 0
                // or more replaces it; 0 gives an infinite reciprocal, which removes the lower
                // limit.
                this.inverseMinZoom *= (zoomCompensation+addScale); //desired padding
                if(minZoom >= 0) this.inverseMinZoom = 1.0f/minZoom;

                // limits (transform)
                hasChanged = clampTranslation() || hasChanged;
                needsRefresh = false;
                // clampTranslation sits left of the || above, so it always runs; applyMatrix
                // follows only when the mode step or clamping changed the matrix.
                if(hasChanged)applyMatrix();
                invalidate();
            }
        }

    }

    /**
     * Edit mode skips everything, super included. The first non-zero size triggers resetScale;
     * later sizes rescale only with keepScaleOnResize, and otherwise the matrix stays as it was
     * while clamping uses the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(!isInEditMode()){
            super.onSizeChanged(w, h, oldw, oldh);
            displayWidth = w;
            displayHeight = h;

            if(displayWidth>0 && displayHeight > 0){
                if(!initialized || keepScaleOnResize){
                    initialized = true;
                    resetScale();
                }
            }
        }
    }

    boolean initialized = false;

    public void copyMatrixTo(Matrix mat) {
        mat.set(imageMatrix);
    }


    /**
     * The matrix is built right to left on points: move the rect centre to the origin, scale, then
     * move it to the view centre raised by viewportBottomOffset. Example: view 1000x800 and rect
     * 200x100 give scale min(5, 8) = 5, so the whole rect fits. Without zoom the current scale is
     * kept; the result is not clamped.
     */
    public void zoomToRect(RectF rect, boolean zoom, int viewportBottomOffset) {
        Matrix newmatrix = new Matrix();
        newmatrix.reset();

        float scaleW = (float)displayWidth / rect.width();
        float scaleH = (float)displayHeight / rect.height();
        float scale = (scaleW > scaleH) ? scaleH : scaleW;
        if (!zoom) scale = getScaleFromMatrix(imageMatrix);

        float x0 = ((float)rect.left + rect.right) / 2;
        float y0 = ((float)rect.top + rect.bottom) / 2;
        newmatrix.preTranslate(displayWidth / 2.f, (displayHeight / 2.f) - (viewportBottomOffset) );
        newmatrix.preScale(scale, scale);
        newmatrix.preTranslate(-x0, -y0);
        setInnerTransformMatrix(newmatrix);
    }
    /**
     * Does nothing when the rect's bottom centre already maps above the offset line at
     * displayHeight - viewportBottomOffset. Otherwise it moves the rect's bottom edge,
     * horizontally centred, onto that line, scaling as zoomToRect does.
     */
    public void zoomToRectBottom(RectF rect, boolean zoom, int viewportBottomOffset) {
        Matrix newmatrix = new Matrix();

        float points[] = {rect.centerX(), rect.bottom};
        imageMatrix.mapPoints(points);
        if (points[1] < (displayHeight - (viewportBottomOffset))) return;

        newmatrix.reset();

        float scaleW = (float)displayWidth / rect.width();
        float scaleH = (float)displayHeight / rect.height();
        float scale = (scaleW > scaleH) ? scaleH : scaleW;
        if (!zoom) scale = getScaleFromMatrix(imageMatrix);

        float x0 = ((float)rect.left + rect.right) / 2;
        float y0 = ((float)rect.top + rect.bottom) / 2;
        newmatrix.preTranslate(displayWidth / 2.f, (displayHeight - (viewportBottomOffset)) );
        newmatrix.preScale(scale, scale);
        newmatrix.preTranslate(-x0, -(rect.top + rect.height()));
        setInnerTransformMatrix(newmatrix);
    }

    /**
     * Replaces the matrix only when it differs, then publishes and redraws; no clamping is
     * applied.
     */
    public void setInnerTransformMatrix(Matrix m){
        if(!imageMatrix.equals(m)){
            imageMatrix.set(m);
            applyMatrix();
            invalidate();
        }
    }

    // make sure this is not null if we are modifying it
    private Matrix inverseMatrix =  new Matrix();

    /**
     * Takes a snapshot of the matrix as the baseline for the next transform updates.
     */
    @Override
    public void onChanged(TransformCoordinator view) {
        if(!savedMatrix.equals(imageMatrix)){
            savedMatrix.set(imageMatrix);
            applyMatrix();
        }
    }

    /**
     * Baseline for the current gesture; onTransformUpdated restarts from it on every update.
     */
    Matrix savedMatrix = new Matrix();

    /**
     * Each update restarts from savedMatrix, so the given translation and scale apply to that
     * snapshot, not to the previous update's result. deltaScale is cut so zoom stays within its
     * limits: zoom 0.5, inverseMinZoom 4 (minimum 0.25) and delta 0.4 would give 0.2, so delta
     * becomes 1/(4*0.5) = 0.5 and the zoom lands on 0.25. Scaling is around the pivot, then
     * translation, then clamping.
     */
    @Override
    public void onTransformUpdated(TransformCoordinator view, Vector2D translation, double deltaScale, double deltaRot, Vector2D pivot) {

        if(moveEnabled){
            imageMatrix.set(savedMatrix);
            loadMatrixValues();
            double nextZoom;
            nextZoom = zoom*deltaScale;
            if(nextZoom < 1.0/this.inverseMinZoom) deltaScale = 1.0/(this.inverseMinZoom*zoom);
            if(nextZoom>this.maxZoom)deltaScale = this.maxZoom/zoom;
            imageMatrix.postScale((float)deltaScale, (float)deltaScale, (float)pivot.x,(float)pivot.y);
            imageMatrix.postTranslate((float)translation.x,(float)translation.y);
            clampTranslation();
            applyMatrix();
            invalidate();
        }
    }

    private float[] matrixValues = new float[9];



}
