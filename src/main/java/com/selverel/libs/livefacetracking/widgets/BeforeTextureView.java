/*
 * Shows a Frame in a TextureView sized to the full view and placed in a non-scrolling
 * LockableScrollView. Part of the frame is hidden by narrowing that scroll view rather than by
 * clipping the canvas. A clickable overlay, sizeView, spans the whole area, and its layout size
 * sets the texture size, the scroll view width and the bitmap scaling. The scroll view is aligned
 * to the left or right parent edge and scrolled fully to that side on each layout change. This way
 * the visible part of the picture stays where it would be if the whole frame were shown.
 */
package com.selverel.libs.livefacetracking.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.utils.LockableScrollView;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;

public class BeforeTextureView extends RelativeLayout implements TextureView.SurfaceTextureListener {

    private TextureView textureView;
    private LinearLayout contentLayout;
    private LockableScrollView scrollView;
    /**
     * Its laid-out size is treated as the full display area throughout.
     */
    private View sizeView;

    public static enum Side {
        LEFT,
        RIGHT
    }

    private final Object clipLock = new Object();
    /**
     * Only its width fraction is used here, to size the scroll view.
     */
    private RectF relativeClipRect = new RectF(0, 0, 1, 1);
    private Side visibleSide = Side.LEFT;

    /**
     * Kept after an invalid frame, so onSurfaceTextureAvailable can draw it again.
     */
    Bitmap frameBitmap = null;

    public BeforeTextureView(Context context) {
        super(context);
        initViews(context);
    }

    public BeforeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BeforeTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(final Context context) {
        contentLayout = new LinearLayout(context);
        textureView = new TextureView(context);
        scrollView = new LockableScrollView(context);
        sizeView = new View(context);

        // With user scrolling off and no bars, the only code here that moves the scroll view is
        // the fullScroll calls in the layout listeners.
        scrollView.setScrollingEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        // On any layout change, the view jumps to the visible side, so the texture's left edge
        // (LEFT) or right edge (RIGHT) stays on the matching parent edge.
        scrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(
                View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
                if (visibleSide == Side.LEFT) scrollView.fullScroll(FOCUS_LEFT);
                else                          scrollView.fullScroll(FOCUS_RIGHT);
            }
        });

        textureView.setSurfaceTextureListener(this);
        textureView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(
                View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
                if (visibleSide == Side.LEFT) scrollView.fullScroll(FOCUS_LEFT);
                else                          scrollView.fullScroll(FOCUS_RIGHT);
            }
        });

        // A 10x10 placeholder until sizeView's layout listener sets the full size.
        LinearLayout.LayoutParams privateParams = new LinearLayout.LayoutParams(10, 10);
        contentLayout.addView(textureView, privateParams);

        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        scrollView.addView(contentLayout, scrollParams);


        // Being clickable and added after the scroll view, it sits on top and consumes touches
        // over the whole area.
        sizeView.setClickable(true);
        sizeView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(
                View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

                final int w = right - left;
                final int h = bottom - top;

                // Zero sizes from early layout passes are ignored, so the placeholder stays until
                // a real size arrives.
                if (w > 0 && h > 0) {
                    ViewGroup.LayoutParams params = textureView.getLayoutParams();
                    if (params == null) params = new ViewGroup.LayoutParams(10, 10);

                    params.width = w;
                    params.height = h;
                    textureView.setLayoutParams(params);

                    contentLayout.requestLayout();
                    scrollView.requestLayout();

                    // Recomputes the scroll view width from the new full width.
                    updateScrollWidth();
                }
            }
        });

        LayoutParams scrollViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(scrollView, scrollViewParams);

        LayoutParams sizeViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(sizeView, sizeViewParams);
    }

    public void setRelativeClipRect(final RectF rect) {
        synchronized (clipLock) {
            relativeClipRect = rect;
        }
        // Nothing is redrawn: the texture already holds the whole frame, and only the scroll view
        // width changes.
        updateScrollWidth();
    }

    public RectF getRelativeClipRect() {
        synchronized (clipLock) {
            return new RectF(relativeClipRect);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Draws the stored bitmap, so a frame set before the texture was ready appears once it is;
        // until then lockCanvas returns null and nothing is drawn.
        drawToTexture();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setVisibleSide(final Side side) {
        this.visibleSide = side;
    }

    private void updateScrollWidth() {
        LayoutParams params = (LayoutParams) scrollView.getLayoutParams();
        if (params == null) params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // For example, sizeView 1080 px wide with clip 0.25..1 gives width round(1080 * 0.75) =
        // 810, aligned to the right edge when the side is RIGHT.
        params.width = (int) Math.round(sizeView.getWidth() * relativeClipRect.width());

        // The rule for the other side is cleared, so only one alignment rule is set on the params.
        if (visibleSide == Side.LEFT) { params.addRule(ALIGN_PARENT_RIGHT, 0); params.addRule(ALIGN_PARENT_LEFT, TRUE); }
        else                          { params.addRule(ALIGN_PARENT_LEFT, 0); params.addRule(ALIGN_PARENT_RIGHT, TRUE); }

        scrollView.setLayoutParams(params);
        // Layout is also requested on this RelativeLayout, since it applies the scroll view's new
        // width and alignment rules.
        requestLayout();
        scrollView.invalidate();
    }

    public void setVisibleAmount(final float amount) {
        // Clamped to 0..1; with RIGHT, 0.25 gives clip 0.25,0,1,1, so the right 75% stays visible.
        final float visibleProgress = Math.min(1, Math.max(0, amount));

        if (visibleSide == Side.LEFT) {
            setRelativeClipRect(new RectF(0, 0, visibleProgress, 1));
        }
        else {
            setRelativeClipRect(new RectF(visibleProgress, 0, 1, 1));
        }
    }

    public void setFrame(final Frame frame) {

        if (frame != null && frame.isValid()) {

            // The bitmap is reallocated when missing, recycled or of a different size; otherwise
            // the same one is overwritten.
            if (frameBitmap == null
                || frameBitmap.isRecycled()
                || frameBitmap.getWidth() != frame.width
                || frameBitmap.getHeight() != frame.height) {
                frameBitmap = BitmapUtils.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
            }

            // Conversion is skipped over a null bitmap; drawToTexture then clears the texture
            // instead.
            if (frameBitmap != null) {
                RawImageConverter.jniConvertRGBToARGB888Bitmap(frame.data, frameBitmap);
            }

            drawToTexture();
        }
        else {
            // A null or invalid frame blanks the texture but leaves frameBitmap in place.
            clearTexture();
        }

    }

    private void drawToTexture() {
        final Bitmap bitmap = frameBitmap;
        if (bitmap == null) {
            clearTexture();
            return;
        }

        bitmap.prepareToDraw();
        final Canvas canvas = textureView.lockCanvas();

        if (canvas != null) {

            try {
                // Cleared first, so when the size check below skips drawing, the texture is
                // transparent instead of holding old pixels.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // Scaled against the full sizeView area, which is also the texture's size, not
                // against the narrowed scroll view.
                final float dstW = sizeView.getWidth();
                final float dstH = sizeView.getHeight();

                if (dstW > 0 && dstH > 0) {
                    final Matrix matrix = computeMatrix(bitmap.getWidth(), bitmap.getHeight(), dstW, dstH);
                    canvas.drawBitmap(bitmap, matrix, null);
                }
            }
            finally {
                // Posted in finally, so the locked canvas is always released, even if drawing
                // throws.
                textureView.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Same center-crop as in drawing: for example, a 480x640 source on 1080x1920 gives 480*1920 >
     * 1080*640, so scale = 1920/640 = 3. The scaled width 1440 gives dx = (1080-1440)/2 = -180,
     * and the bitmap is centered horizontally.
     */
    private Matrix computeMatrix(
        final float srcWidth, final float srcHeight,
        final float dstWidth, final float dstHeight) {

        float scale;
        float dx;
        float dy;

        final Matrix matrix = new Matrix();

        if (srcWidth <= 0 || srcHeight <= 0) {
            return matrix;
        }

        if (srcWidth * dstHeight > dstWidth * srcHeight) {
            scale = dstHeight / srcHeight;
            dx = (dstWidth - scale * srcWidth) * 0.5f;
            dy = 0;
        }
        else {
            scale = dstWidth / srcWidth;
            dx = 0;
            dy = (dstHeight - scale * srcHeight) * 0.5f;
        }

        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        return matrix;
    }

    public void clearTexture() {
        // lockCanvas returns null before the texture is available, and then nothing is cleared.
        final Canvas canvas = textureView.lockCanvas();

        if (canvas != null) {

            try {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            finally {
                textureView.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
        // The view is hidden, then the texture is blanked so an old frame is not shown when it
        // becomes visible again.
        clearTexture();
    }

}
