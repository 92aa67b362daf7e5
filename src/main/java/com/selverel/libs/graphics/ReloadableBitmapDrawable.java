/*
 * Wraps a bitmap as a Drawable that decodes it lazily from an ImageSource on one shared background
 * HandlerThread, and can drop it and decode it again later. draw() marks the drawable as drawn and
 * calls load() when no bitmap is held; load() posts the ReloadTask, which decodes only if the
 * drawable is still loading, was drawn and has no bitmap, then stores the result and posts a
 * delayed invalidate to the main thread. A static list of weak references lets reloadAll and
 * reloadTagged recycle live instances, and the scroll helpers recycle drawables whose views lie
 * outside a scroll view's visible area.
 */
package com.selverel.libs.graphics;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.selverel.libs.bitmap.AssetResolver;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.image.ImageSource;
import com.selverel.libs.widget.BannerImage;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Decoding state is guarded by the instance's own monitor, and the loader thread and draw() both
 * synchronize on it.
 */
public class ReloadableBitmapDrawable extends Drawable{

    public interface ReloadListener{
        public void onReloaded(ReloadableBitmapDrawable who);
    }
    static final String TAG = ReloadableBitmapDrawable.class.getSimpleName();

    /**
     * Created by the first constructor call and shared by every instance: the loader thread's
     * handler runs each ReloadTask, and mainHandler posts the invalidations back to the UI thread.
     */
    static HandlerThread loaderThread;
    static Handler loaderHandler;
    static Handler mainHandler;
    /**
     * Holds weak references, so registration does not keep a drawable alive; each construction
     * purges cleared entries first.
     */
    static ArrayList<WeakReference<ReloadableBitmapDrawable>> instances;
    static Random random;


    static int loadCount = 0;

    /**
     * Chooses how onBoundsChange derives the corner radius from sizeValue: ABSOLUTE uses it as
     * pixels, the PERCENT modes as a 0..1 fraction of the width, height, shorter or longer side,
     * and NONE draws without clipping.
     */
    public enum SizeMode{
        NONE,ABSOLUTE,PERCENT_WIDTH,PERCENT_HEIGHT,PERCENT_MIN,PERCENT_MAX
    };


    static{
        instances = new ArrayList<WeakReference<ReloadableBitmapDrawable>>();
        random = new Random();
    }

    /**
     * Copied under the lock by the loader and passed to source.decode.
     */
    public int requestSize = BitmapUtils.computeSquareBudget(400);
    /**
     * Intrinsic size: bitmap-only drawables keep 32x32, setSource sets -1 so ensureSize asks the
     * source, and a finished decode overwrites both unless sizeLocked is set.
     */
    int width=32,height=32;
    /**
     * True from load() until the loader task ends; it blocks duplicate posts, and draw() paints
     * nothing while it is set.
     */
    boolean loading = false;
    /**
     * Set by every draw(), cleared by recycle() and after each decode; the loader skips or
     * discards a decode when it is false.
     */
    boolean drawn = false;
    ImageSource source;
    ReloadListener listener = null;
    int tag = 0;
    float sizeValue;
    Bitmap bitmap;
    /**
     * True between storing a decoded bitmap and reloadRunnable running on the main thread; draw()
     * skips the bitmap meanwhile.
     */
    boolean pendingInvalidate = false;
    /**
     * Set when setSize scales by aspect, so later decodes keep that size.
     */
    boolean sizeLocked;
    boolean keepAspect = true;
    SizeMode sizeMode;
    Paint clipPaint;

    Rect dstRect = new Rect();
    Rect srcRect = new Rect();

    float radius;
    RectF clipRect = new RectF();


    Runnable reloadRunnable;

    ReloadTask loadTask;
    Paint defaultPaint;


    public ReloadableBitmapDrawable(){

        // Only the first instance starts the loader thread and registers the view finders.
        if (loaderThread == null){
            loaderThread = new HandlerThread("bitmapreloadable");
            loaderThread.start();
            loaderHandler = new Handler(loaderThread.getLooper());
            mainHandler = new Handler(Looper.getMainLooper());
            registerFinders();

        }

        // Runs on the main thread after a decode: clearing pendingInvalidate lets the next draw()
        // paint the new bitmap.
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (ReloadableBitmapDrawable.this) {
                    pendingInvalidate = false;
                }
                if (bitmap != null) invalidateSelf();

            }
        };



        // The task holds the drawable weakly, so a queued task does not keep it alive; the same
        // task is reused for every load.
        loadTask = new ReloadTask();
        loadTask.bind(this);
        purgeDead();

        synchronized(instances){
            instances.add(new WeakReference<ReloadableBitmapDrawable>(this));
        }

        defaultPaint = new Paint();
        defaultPaint.setDither(true);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFilterBitmap(true);

        setSizeMode(SizeMode.NONE,0);
    }

    /**
     * Returns the drawable itself, or the direct layers of a LayerDrawable that are reloadable;
     * nested layers are not searched, and any other drawable, null included, gives an empty list.
     */
    public static ArrayList<ReloadableBitmapDrawable> fromDrawable(Drawable drawable) {
        ArrayList<ReloadableBitmapDrawable> list = new ArrayList<ReloadableBitmapDrawable>();
        if (drawable instanceof ReloadableBitmapDrawable) {
            list.add((ReloadableBitmapDrawable) drawable);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable l = (LayerDrawable) drawable;
            for (int layer = 0; layer < l.getNumberOfLayers(); layer++) {
                Drawable part = l.getDrawable(layer);
                if (part instanceof ReloadableBitmapDrawable) {
                    list.add((ReloadableBitmapDrawable) part);
                }

            }
        }
        return list;
    }

    public static interface DrawableFinder{
        public ArrayList<ReloadableBitmapDrawable> find(View view);
    }

    /**
     * Tried in registration order by fromView; each finder returns null for views it does not
     * handle.
     */
    static ArrayList<DrawableFinder> finders = new ArrayList<DrawableFinder>();

    /**
     * Appends two finders, for ImageView and BannerImage; a second call would add them again.
     */
    public static void registerFinders(){
        finders.add(new DrawableFinder() {
            @Override
            public ArrayList<ReloadableBitmapDrawable> find(View view) {
                if (! (view instanceof ImageView)) return null;
                ImageView imageView = (ImageView) view;
                return fromDrawable(imageView.getDrawable());
            }
        });

        finders.add(new DrawableFinder() {
            @Override
            public ArrayList<ReloadableBitmapDrawable> find(View view) {
                if (! (view instanceof  BannerImage)) return null;
                BannerImage imageView = (BannerImage) view;
                return fromDrawable(imageView.getDrawable());
            }
        });
    }


    /**
     * Returns the first non-empty list a finder gives, or null when none matches.
     */
    public static ArrayList<ReloadableBitmapDrawable> fromView(View view){
        for (DrawableFinder f : finders){
            ArrayList<ReloadableBitmapDrawable> result = f.find(view);
            if (result != null && result.size() > 0) return result;
        }
        return null;
    }



    public static void purgeDead(){
        synchronized (instances){
            for (int i = 0; i < instances.size(); i++){
                WeakReference<ReloadableBitmapDrawable> wr = instances.get(i);
                ReloadableBitmapDrawable sl = wr.get();
                if (sl == null){
                    // Stepping i back re-checks the entry that shifted into this slot after the
                    // removal.
                    instances.remove(i);
                    i--;
                }

            }
        }
    }

    /**
     * Only drops the bitmaps; each one is decoded again when its drawable is next drawn, since
     * draw() calls load() on a missing bitmap.
     */
    public static void reloadAll(){
        synchronized (instances){
            for (int i = 0; i < instances.size(); i++){
                WeakReference<ReloadableBitmapDrawable> wr = instances.get(i);
                ReloadableBitmapDrawable sl = wr.get();
                if (sl != null) {
                    sl.recycle();
                }

            }
        }
    }

    /**
     * Same as reloadAll, but limited to drawables whose tag field equals tag.
     */
    public static void reloadTagged(int tag){
        synchronized (instances){
            for (int i = 0; i < instances.size(); i++){
                WeakReference<ReloadableBitmapDrawable> wr = instances.get(i);
                ReloadableBitmapDrawable sl = wr.get();
                if (sl != null && sl.tag == tag) {
                    sl.recycle();
                }

            }
        }
    }

    /**
     * Runs on the loader thread: each load checks state under the lock, decodes without holding
     * it, then re-checks before storing the result.
     */
    static class ReloadTask implements Runnable{
        WeakReference<ReloadableBitmapDrawable> target;

        public void bind(ReloadableBitmapDrawable d){
            target = new WeakReference<ReloadableBitmapDrawable>(d);
        }

        @Override
        public void run() {
            if (target.get() == null) return;
            loadBitmap();

        }

        ReloadableBitmapDrawable getTarget(){
            return target.get();
        }

        public void loadBitmap(){
            ReloadableBitmapDrawable self = getTarget();
            if (self == null) return;

            int requestSize;

            synchronized (self) {
                // Returns early when loading was cancelled, when nothing drew the drawable since
                // the last recycle or decode (a recycle() between load() and this run clears
                // drawn), or when a bitmap is already present.
                if (!self.loading) return;
                if (!self.drawn) {
                    self.loading = false;
                    return;
                }
                if (self.bitmap != null) {
                    self.loading = false;
                    return;
                }
                requestSize = self.requestSize;
            }

            try {
                loadCount++;

                // Decoding outside the lock keeps draw() on the main thread from waiting on it.
                Bitmap bitmap = self.source.decode(requestSize);

                // The drawable may have been collected during the decode; its result is then
                // dropped.
                self = getTarget();
                if (self == null) bitmap = null;

                if (bitmap == null) {
                    if (self != null) {
                        synchronized (self) {
                            self.loading = false;
                        }
                    }
                    return;
                }

                boolean schedule;
                synchronized (self) {
                    if (!self.sizeLocked) {
                        self.width = bitmap.getWidth();
                        self.height = bitmap.getHeight();
                    }

                    // A recycle() during the decode clears drawn, so the new bitmap is freed
                    // instead of stored.
                    if (self.drawn) {
                        self.bitmap = bitmap;
                        schedule = true;

                    } else {
                        schedule = false;
                        bitmap.recycle();
                    }
                    // Cleared so that the next decode again requires a fresh draw.
                    self.drawn = false;
                }

                if (schedule) {
                    self.pendingInvalidate = true;
                    // The invalidate comes 1 to 50 ms later at random, spreading out the
                    // invalidations of drawables that finish together.
                    mainHandler.postDelayed(self.reloadRunnable, random.nextInt(50) + 1);
                    self.loading = false;
                } else {
                    synchronized (self) {
                        self.loading = false;
                    }
                }
            } catch (IOException e) {
                self = getTarget();
                if (self != null) {
                    synchronized (self) {
                        self.bitmap = null;
                        self.loading = false;
                    }
                }

            }
            catch (OutOfMemoryError e){
                self = getTarget();
                if (self != null) {
                    synchronized (self) {
                        self.bitmap = null;
                        self.loading = false;
                    }
                }

            }
        }
    };



    /**
     * The given bitmap has no source, so recycle() never frees it, and the intrinsic size stays
     * 32x32 whatever the bitmap's size.
     */
    public ReloadableBitmapDrawable(Bitmap bitmap) {
        this();
        this.bitmap = bitmap;
        source = null;
    }

    public ReloadableBitmapDrawable(AssetResolver source) {
        this();
        setSource(source);

    }

    public ReloadableBitmapDrawable(AssetManager assets, String path){
        this();
        setSource(new AssetResolver.AssetImageSource(assets,path));

    }

    public ReloadableBitmapDrawable(File file){
        this();
        setSource(new AssetResolver.FileImageSource(file));
    }

    public ReloadableBitmapDrawable(String path){
        this();
        // Paths ending in svg, in any letter case, get an SvgSource; everything else goes through
        // AssetResolver.fromPath.
        if (FilePaths.getExtension(path).equalsIgnoreCase("svg")){
            setSource(new ImageSource.SvgSource(path));
        }
        else setSource(AssetResolver.fromPath(path));
    }

    public ReloadableBitmapDrawable(ImageSource source){
        this();
        setSource(source);
    }

    /**
     * Shares only the source; the copy decodes its own bitmap and starts with the default size
     * mode, listener and tag.
     */
    public ReloadableBitmapDrawable(ReloadableBitmapDrawable other){
        this();
        setSource(other.source);
    }

    public ReloadableBitmapDrawable copy(){
        return new ReloadableBitmapDrawable(this);
    }
    public void notifyListener(){
        if (listener != null) listener.onReloaded(this);
    }

    public void setListener(ReloadListener r){
        listener = r;
    }
    public void setSource(ImageSource ir) {
        source = ir;
        // -1 makes ensureSize read the size from the new source; a null source leaves the old
        // size.
        if (source != null) height = width = -1;
    }

    public void setConfig(Bitmap.Config config){
        if (source != null) source.setConfig(config);

    }
    /**
     * Needs a non-null source whenever width or height is not positive.
     */
    void ensureSize(){
        if (width <=0 || height <= 0){
            width = source.getWidth();
            height = source.getHeight();

        }
    }

    public void setSource(AssetResolver source) {
        if (source == null) setSource((ImageSource)null);
        else setSource(new ImageSource.StreamSource(source));
    }
    /**
     * A height of 2 or less (unknown or tiny) gives an s by s square; otherwise width becomes s
     * and height keeps the aspect, e.g. 200x100 with s=50 gives 50x25 and locks the size.
     */
    public void setSize(int s) {
        if (height <= 2) {
            this.width = this.height = s;
        } else {
            float aspect = (float) width / (float) height;
            width = s;
            height = Math.round((float) width / aspect);
            this.sizeLocked = true;

        }

        // Catches very flat images: 1000x10 with s=100 gives height round(100/100)=1, which is
        // raised to 100.
        if (height <= 2) {
            height = s;
        }
    }

    /**
     * The listener hears of each started load, not its completion; setOffscreenLayers uses this to
     * recycle hidden drawables.
     */
    public void load() {
        synchronized (this) {
            if (loading) return;

            loading = true;
            notifyListener();
            loaderHandler.postDelayed(loadTask, 1);
        }


    }

    /**
     * Keeps bitmaps that came without a source, since they could not be decoded again, and cancels
     * any pending invalidate.
     */
    public  void recycle(){
        synchronized (this) {
            drawn = false;
            if (bitmap != null && source != null) {
                bitmap.recycle();
                bitmap = null;
            }
            mainHandler.removeCallbacks(reloadRunnable);
            pendingInvalidate = false;
        }
    }

    boolean stateful = false;
    boolean pressed = false;
    boolean selected = false;
    boolean enabled = false;
    Paint selectedPaint, pressedPaint, normalPaint;

    /**
     * Turning state support off clears pressed and selected, and redraws only if either was set.
     */
    public void setStateful(boolean check){
        boolean update = false;
        if (!check){
            update = pressed || selected;
            pressed = selected = false;
        }
        stateful = check;
        if (update) invalidateSelf();


    }

    /**
     * clipPaint is made on the first mode other than NONE and kept afterwards. Percent values are
     * clamped into 0..1, e.g. 1.5 becomes 1; ABSOLUTE values are not clamped.
     */
    public void setSizeMode(SizeMode mode, float value){
        if (mode != SizeMode.NONE && clipPaint == null){
            clipPaint = new Paint();
            clipPaint.setAntiAlias(true);
            clipPaint.setColor(0xFFFFFFFF);
            clipPaint.setStyle(Paint.Style.FILL);
        }

        if (mode == SizeMode.PERCENT_HEIGHT ||
                mode ==SizeMode.PERCENT_WIDTH ||
                mode ==SizeMode.PERCENT_MIN ||
                mode ==SizeMode.PERCENT_MAX){
            if (value > 1) value = 1;
            else if (value < 0) value = 0;
        }

        sizeMode = mode;
        sizeValue = value;

    }

    /**
     * SVG sources are resized to the bounds. Radius example: PERCENT_MIN with 0.5 on 200x100
     * bounds gives 50, so the short ends become half circles.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (this.source instanceof ImageSource.SvgSource) ((ImageSource.SvgSource) this.source).setSize(bounds.width(), bounds.height());
        switch (sizeMode){
            case ABSOLUTE:
                radius = sizeValue;
                break;
            case PERCENT_HEIGHT:
                radius = bounds.height()*sizeValue;
                break;
            case PERCENT_MAX:
                radius = Math.max(bounds.width(),bounds.height())*sizeValue;
                break;
            case PERCENT_MIN:
                radius = Math.min(bounds.width(),bounds.height())*sizeValue;
                break;
            case PERCENT_WIDTH:
                radius = bounds.width()*sizeValue;
                break;
            default:
                radius = 0;
        }

        clipRect.set(bounds);



    }

    public boolean hasStateSupport(){
        return stateful;
    }
    public void setPressedPaint(Paint paint){
        pressedPaint = paint;
    }
    public void setSelectedPaint(Paint paint){
        selectedPaint = paint;
    }

    public void setNormalPaint(Paint paint){
        normalPaint = paint;
    }
    /**
     * Each paint getter creates a dithered, antialiased, filtering paint on first use.
     */
    public Paint defaultPaint(){
        if (defaultPaint == null) {
            defaultPaint = new Paint();
            defaultPaint.setDither(true);
            defaultPaint.setAntiAlias(true);
            defaultPaint.setFilterBitmap(true);
        }
        return defaultPaint;
    }
    public Paint pressedPaint(){
        if (pressedPaint == null) {
            pressedPaint = new Paint();
            pressedPaint.setDither(true);
            pressedPaint.setAntiAlias(true);
            pressedPaint.setFilterBitmap(true);
        }
        return pressedPaint;
    }
    public Paint selectedPaint(){
        if (selectedPaint == null) {
            selectedPaint = new Paint();
            selectedPaint.setDither(true);
            selectedPaint.setAntiAlias(true);
            selectedPaint.setFilterBitmap(true);
        }
        return selectedPaint;
    }
    public Paint normalPaint(){
        if (normalPaint == null) {
            normalPaint = new Paint();
            normalPaint.setDither(true);
            normalPaint.setAntiAlias(true);
            normalPaint.setFilterBitmap(true);
        }
        return normalPaint;
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, Rect bounds){
        // Later checks win, so normalPaint beats pressedPaint, which beats selectedPaint, whenever
        // their flags are set and the paint exists.
        Paint paint = defaultPaint;

        if (selected && selectedPaint != null) paint = selectedPaint;
        if (pressed && pressedPaint != null) paint = pressedPaint;
        if (enabled && normalPaint != null) paint = normalPaint;

        srcRect.set(0,0,this.bitmap.getWidth(),this.bitmap.getHeight());

        float src = (float)bounds.width()/bounds.height();
        float bmp = (float)bitmap.getWidth()/bitmap.getHeight();
        // With keepAspect and ratios differing by 0.1% or more, the bitmap is fitted and centred:
        // 100x100 in 200x100 bounds first gets 200x200, is cut to 100x100 since 200 > 100, and is
        // placed 50 pixels from the left.
        if (! (Math.abs(bmp/src - 1.0f) < 0.001f) && keepAspect) {
            int nw = bounds.width();
            int nh = Math.round(nw / bmp);

            if (nh > bounds.height()) {
                nh = bounds.height();
                nw = Math.round(nh * bmp);
            }

            int ox = bounds.left + (bounds.width() - nw) / 2;
            int oy = bounds.top + (bounds.height() - nh) / 2;

            dstRect.set(ox, oy, ox + nw, oy + nh);
            bounds = dstRect;
        }

        // A layer bounded by clipRect gets an opaque rounded rectangle, then the bitmap is drawn
        // SRC_IN so only pixels inside the rounded shape remain; the state paint applies when the
        // layer is merged back on restore.
        if (sizeMode != SizeMode.NONE){
            int n = canvas.saveLayer(clipRect,paint, Canvas.ALL_SAVE_FLAG);
            clipPaint.setXfermode(null);
            canvas.drawRoundRect(clipRect,radius,radius,clipPaint);
            clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(this.bitmap, srcRect, bounds, clipPaint);
            canvas.restoreToCount(n);
        }
        else{
            canvas.drawBitmap(this.bitmap,srcRect,bounds,paint);
        }

    }


    /**
     * Nothing is drawn while a load runs or its invalidate is pending, even if an older bitmap is
     * held.
     */
    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        synchronized (this) {
            drawn = true;
            if (bitmap != null && !loading && ! pendingInvalidate) {
                drawBitmap(canvas,bitmap,bounds);
            }
            else if (bitmap == null){
                // A missing bitmap starts a load; drawn was set above, so the loader will not
                // cancel it.
                load();
            }
        }
    }

    public synchronized Bitmap getBitmap(){
        return bitmap;
    }




    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Alpha and color filter reach only the default paint, not the state paints.
     */
    @Override
    public void setAlpha(int i) {
    defaultPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        defaultPaint.setColorFilter(colorFilter);

    }

    @Override
    public int getIntrinsicWidth() {
        ensureSize();
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        ensureSize();
        return height;
    }

    @Override
    public boolean isStateful(){
        if (stateful) return true;
        else return super.isStateful();
    }

    /**
     * Without state support, the Drawable default handles the change. Otherwise pressed, and
     * selected (set by the selected, checked or activated states), are rebuilt from the state set,
     * and the drawable invalidates only when a flag changes.
     */
    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean invalidate = false;
        if (!stateful){
            invalidate = super.onStateChange(stateSet);
        }
        else{
            boolean pressed =false, selected = false, enabled = true;

            if (stateSet != null) {
                for (int state : stateSet) {
                    if (state == android.R.attr.state_pressed) pressed = true;
                    else if (state == android.R.attr.state_selected
                            || state == android.R.attr.state_checked
                            || state == android.R.attr.state_activated)
                        selected = true;
                    else if (state == android.R.attr.state_enabled)
                        enabled = false;
                }
            }

            if (pressed != this.pressed){
                this.pressed = pressed;
                invalidate = true;
            }

            if (selected != this.selected){
                this.selected = selected;
                invalidate = true;
            }

            if (enabled != this.enabled){
                this.enabled = enabled;
                invalidate = true;
            }

            if (invalidate) invalidateSelf();
        }

        return invalidate;

    }

    /**
     * Starts at view itself and walks up through ViewGroup parents; returns the first ScrollView
     * or HorizontalScrollView, or null when the chain ends.
     */
    static ViewGroup findScrollParent(ViewGroup view){
        while (view != null) {
            if (view instanceof HorizontalScrollView ||
                    view instanceof ScrollView) break;
            ViewParent vp = view.getParent();
            if (vp instanceof ViewGroup) {
                view  = (ViewGroup) vp;
            }
            else view = null;
        }
        return view;
    }


    /**
     * Throws unless view sits in a scroll view. On API 11 and later the scroll view gets a
     * software layer or none, and every view under its first child is set to no layer; drawing
     * caches are turned off, and each reloadable drawable found gets the listener whatever
     * offScreen is.
     */
    @TargetApi(11)
    public static void setOffscreenLayers(ViewGroup view, boolean offScreen){

        ViewGroup scroll = findScrollParent(view);
        if (scroll == null) throw new RuntimeException("Scroll not found; must be attached to scroll view before calling");


        final ViewGroup first = (ViewGroup) scroll.getChildAt(0);

        // Runs on every load start: recycling hidden drawables there also clears their drawn flag,
        // so their queued tasks give up instead of decoding.
        final ReloadListener reload = new ReloadListener() {
            @Override
            public void onReloaded(ReloadableBitmapDrawable who) {
                recycleOffscreen(first);
            }
        };

        if (DeviceInfo.getSdkVersion() >= 11){
            if (offScreen) scroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            else scroll.setLayerType(View.LAYER_TYPE_NONE,null);

            // Iterative depth-first walk that uses a list as a stack.
            ArrayList<View> vstack = new ArrayList<View>();
            vstack.add(first);
            while (vstack.size() > 0){
                View next = vstack.remove(vstack.size()-1);

                next.setLayerType(View.LAYER_TYPE_NONE, null);

                if (next instanceof ViewGroup){
                    addChildren(vstack,(ViewGroup) next);
                }

            }
        }

        scroll.setDrawingCacheEnabled(false);
        ArrayList<View> vstack = new ArrayList<View>();
        vstack.add(first);
        while (vstack.size() > 0){
            View next = vstack.remove(vstack.size()-1);
            next.setDrawingCacheEnabled(false);

            if (next instanceof ViewGroup) {
                addChildren(vstack, (ViewGroup) next);
            }

            ArrayList<ReloadableBitmapDrawable> drawables = ReloadableBitmapDrawable.fromView(next);
            if (drawables != null){
                for (ReloadableBitmapDrawable drawable : drawables) drawable.setListener(reload);
            }
        }
    }

    public static void disableOffscreenLayers(ViewGroup view){
        setOffscreenLayers(view, false);
    }

    public static void addChildren(ArrayList<View> children, ViewGroup parent){
        for (int i=0; i < parent.getChildCount(); i++){
            children.add(parent.getChildAt(i));
        }
    }

    static Rect tmpRect = new Rect();

    /**
     * Checks only parent's direct children: each child's reloadable drawables are recycled when
     * the scroll view is not shown or getLocalVisibleRect reports no visible part; returns how
     * many were recycled.
     */
    public static int countHidden(ViewGroup scroll, ViewGroup parent){
        int count = 0;

        boolean scrollVisible = scroll.isShown();
        for (int child=0; child < parent.getChildCount(); child++){
            View who = parent.getChildAt(child);


            ArrayList<ReloadableBitmapDrawable> targets = ReloadableBitmapDrawable.fromView(who);
            if (targets != null){
                scroll.getHitRect(tmpRect);
                if (!scrollVisible || !who.getLocalVisibleRect(tmpRect)){
                    for (ReloadableBitmapDrawable target : targets){
                        target.recycle();
                        count++;
                    }
                }

            }
        }
        return count;

    }

    /**
     * Walks every ViewGroup under the scroll view's first child, that child included, and lets
     * countHidden check its children, so the first child's own drawables are never checked.
     */
    @TargetApi(11)
    public static void recycleOffscreen(ViewGroup parent){
        ViewGroup scroll = findScrollParent(parent);
        if (scroll == null) throw new RuntimeException("Scroll not found; must be attached to scroll view before calling");

        ArrayList<View> vstack = new ArrayList<View>();
        vstack.add(scroll.getChildAt(0));

        int count = 0;

        while (vstack.size() > 0){
            View next = vstack.remove(vstack.size()-1);
            if (next instanceof ViewGroup){
                count += countHidden(scroll, (ViewGroup) next);
                addChildren(vstack,(ViewGroup) next);
            }
        }
    }


}
