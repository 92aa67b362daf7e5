/*
 * Hosts a GLSurfaceView and runs face tracking on either live camera preview or one static bitmap,
 * then draws the tracked frame. Camera preview buffers reach onPreviewFrame and go into the
 * tracking pipeline. The pipeline's completion callback requests a render, and on that draw the
 * frame renderer pulls the latest result through provideFrame, which converts it to an RGB cache
 * and hands it back for drawing. After each draw, onFrameDrawn serves result and capture requests
 * that other threads raise through atomic flags, reads back the surface if needed, and notifies
 * listeners on the AsyncTask pool. Session state and the active flag are volatile because the UI
 * thread and the renderer read them; pausing stores the session kind so onResume can restart it.
 */
package com.selverel.libs.livefacetracking.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.livefacetracking.camera.CameraController;
import com.selverel.libs.livefacetracking.camera.CameraManager;
import com.selverel.libs.livefacetracking.camera.CameraUtils;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.pipeline.TrackingPipeline;
import com.selverel.libs.livefacetracking.render.FaceTrackingRenderer;
import com.selverel.libs.livefacetracking.render.FrameRenderer;
import com.selverel.libs.livefacetracking.utils.BitmapManager;
import com.selverel.libs.livefacetracking.utils.JNIFrameCaptureHelper;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.FramebufferPool;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FaceTrackingView extends FrameLayout
        implements Camera.ErrorCallback, Camera.PictureCallback, FrameRenderer.FaceTrackerFrameListener,
        FrameRenderer.FaceTrackerFrameProvider, TrackingPipeline.PipelineListener, GPUSurface,
        SignalManager.SignalListener {
    private static final String TAG = FaceTrackingView.class.getSimpleName();
    /**
     * Default factor for each side of the captured after frame; on a 1080x1920 surface, 0.5 gives
     * 540x960.
     */
    private static final float DEFAULT_CAPTURED_SCALE = 0.5f;
    /**
     * Key under which startStaticSession stores its bitmap in bitmapManager, so onResume can load
     * it again for a static restart.
     */
    private static final String STATIC_IMAGE_KEY = "fthfacetrackingview_static_image";

    /**
     * Read by provideFrame on every draw; while false, each draw clears the frame renderer and
     * both before views instead of tracking.
     */
    private volatile boolean sessionActive = false;

    /**
     * Side requested by the last openCamera call; it orients photos, gates the flash and picks the
     * side for switchCamera and restartCamera.
     */
    private volatile CameraFacing cameraFacing = CameraFacing.FRONT;
    private final CameraController cameraController = new CameraController();
    /**
     * Used only for the front and back camera presence checks; field initializers run after
     * super(context), so getContext() is already set here.
     */
    private CameraManager cameraManager = new CameraManager(
            getContext());

    /**
     * Side reported by the last open callback. It is the default for startLiveSession() and sets
     * the preview rotation in onPreviewFrame.
     */
    private boolean lastOpenedFront = true;

    private GLSurfaceView glSurfaceView;
    private TrackingPipeline faceTracker;
    private FrameRenderer frameTracker;
    private FaceTrackingRenderer renderer;

    /**
     * Passed to CameraController.startCamera on each open to choose between throwing and reporting
     * through the failure listener.
     */
    private AtomicBoolean throwOnCameraFailure = new AtomicBoolean(true);

    private volatile SessionState sessionState = SessionState.STOPPED;

    /**
     * When true, onResume starts a live session whatever the resume condition and the saved state
     * are.
     */
    private AtomicBoolean startLiveOnResume = new AtomicBoolean(false);

    private volatile ResumeCondition sessionOnResumeCondition = ResumeCondition.DO_NOT_START_SESSION_ON_RESUME;

    /**
     * Decides what startStaticSession does when it cannot start: go live, or stop.
     */
    private volatile StaticFallbackState staticFallbackState = StaticFallbackState.STOPPED;

    /**
     * Set by pauseTracking; while true, provideFrame returns null so draws get no new tracked
     * frame, even though the camera keeps running.
     */
    private AtomicBoolean pauseRequested = new AtomicBoolean(false);

    /**
     * Every listener below is held through a WeakReference, so the caller must keep its own strong
     * reference, or callbacks quietly stop once it is collected.
     */
    private WeakReference<SessionStateListener> sessionStateListener = new WeakReference<>(
            null);
    private WeakReference<PointsListener> pointsListener = new WeakReference<>(null);
    private WeakReference<FrameListener> captureFrameListener = new WeakReference<>(null);
    private WeakReference<PhotoListener> photoListener = new WeakReference<>(null);
    private WeakReference<ResultListener> captureResultListener = new WeakReference<>(null);
    private WeakReference<GlStateListener> glStateListener = new WeakReference<>(null);
    private WeakReference<CameraController.ErrorListener> cameraFailedListener = new WeakReference<>(
            null);

    private final com.selverel.libs.livefacetracking.utils.BitmapManager bitmapManager = new BitmapManager();

    /**
     * Raised by requestCapture on any thread and consumed with getAndSet(false) in onFrameDrawn,
     * so several requests before one draw produce a single capture.
     */
    private AtomicBoolean captureRequested = new AtomicBoolean(false);
    private volatile CaptureMode captureMode = CaptureMode.BEFORE_AND_AFTER;
    private volatile float capturedAfterFrameScale = DEFAULT_CAPTURED_SCALE;

    /**
     * Same one-shot pattern as captureRequested, for sending the last tracking result to the
     * result listener.
     */
    private AtomicBoolean resultNotifyRequested = new AtomicBoolean(false);

    /**
     * When true, every capture calls pauseTracking, and the view stays paused until
     * releaseCapturedFrames resumes it.
     */
    private AtomicBoolean doPauseAtCapture = new AtomicBoolean(false);

    private volatile StaticDisplayMode staticDisplayMode = StaticDisplayMode.DO_NOTHING;

    private WeakReference<BeforeSurfaceView> beforeSurfaceView = new WeakReference<>(null);
    private WeakReference<BeforeTextureView> beforeTextureView = new WeakReference<>(null);

    /**
     * Gives an opened camera to the renderer (skipped when null), records the side even when no
     * camera came back, and requests a draw so the when-dirty surface shows the change.
     */
    private CameraController.OpenCallback cameraOpenCallback = new CameraController.OpenCallback() {
        @Override
        public void onCameraOpened(Camera camera, boolean front) {
            if (camera != null) {
                FaceTrackingView.this.renderer.setUpCamera(camera);
            }

            lastOpenedFront = front;
            requestRender();
        }
    };

    /**
     * Static with weak references so a queued task does not keep the view or listener alive.
     * onResult runs on a pool thread, not the UI thread, and nothing is sent if the listener was
     * collected first.
     */
    private static class ResultNotifyTask extends AsyncTask<Void, Void, Void> {
        private final TrackingResult result;
        private final WeakReference<ResultListener> listenerRef;

        public ResultNotifyTask(TrackingResult result, ResultListener listener) {
            this.result = result;
            this.listenerRef = new WeakReference<>(listener);
        }

        protected Void doInBackground(Void... params) {
            ResultListener listener = listenerRef.get();
            if (listener != null) {
                listener.onResult(result);
            }
            return null;
        }
    }

    /**
     * Delivers a capture's before and after frames on a pool thread; null or invalid frames reach
     * the listener as null.
     */
    private static class FrameNotifyTask extends AsyncTask<Void, Void, Void> {
        private final Frame frontFrame;
        private final Frame backFrame;
        private final WeakReference<FrameListener> frameListenerRef;

        public FrameNotifyTask(Frame frame, Frame backFrame,
                FrameListener listener) {
            this.frontFrame = frame;
            this.backFrame = backFrame;
            this.frameListenerRef = new WeakReference<>(listener);
        }

        private Frame validFrame(Frame f) {
            if (f != null && f.isValid()) {
                return f;
            }

            return null;
        }

        protected Void doInBackground(Void... params) {
            FrameListener listener = frameListenerRef.get();
            if (listener != null) {
                listener.onFrames(validFrame(frontFrame), validFrame(backFrame));
            }
            return null;
        }
    }

    /**
     * The caller's filter is kept here so applyFilters can restore it after clearFilters has
     * swapped in a plain one.
     */
    private GPUImageFilter gpuFilter;
    /**
     * RGB buffer reused across draws and written only by processTrackingFrame. A 640x480 frame
     * needs 921600 bytes; a size change reallocates it.
     */
    private Frame cachedFrame = null;
    /**
     * Most recent result read by processTrackingFrame, possibly null or empty; ResultNotifyTask
     * sends this value when a result was requested.
     */
    private TrackingResult lastTrackingResult = null;

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);

        switch (cameraFacing) {
            case FRONT:
                photo = rotate(photo, -90);
                photo = flipHorizontal(photo);
                break;
            case BACK:
                photo = rotate(photo, 90);
                break;
        }

        camera.startPreview();

        PhotoListener listener = photoListener.get();
        if (listener != null) {
            listener.onPhotoTaken(photo);
        }
    }

    /**
     * Returns a new filtered bitmap and leaves the source untouched; a quarter turn swaps the
     * sides, so 1280x720 becomes 720x1280.
     */
    public Bitmap rotate(Bitmap btmp, int rotate) {

        int width = btmp.getWidth();
        int height = btmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);

        Bitmap rotatedBitmap = Bitmap.createBitmap(btmp, 0, 0, width, height, matrix, true);

        return rotatedBitmap;
    }

    /**
     * Returns a new bitmap mirrored left to right, using the same createBitmap path as rotate.
     */
    public Bitmap flipHorizontal(Bitmap btmp) {

        int width = btmp.getWidth();
        int height = btmp.getHeight();

        Matrix matrix = new Matrix();

        // Mirror along the X axis only
        matrix.preScale(-1, 1);

        Bitmap flippedBitmap = Bitmap.createBitmap(btmp, 0, 0, width, height, matrix, true);

        return flippedBitmap;
    }

    /**
     * All three constructors pass their attributes to initView, which builds the GL surface and
     * the rendering chain.
     */
    public FaceTrackingView(Context context) {
        super(context);
        initView(context, null);
    }

    public FaceTrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FaceTrackingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public void setSessionStateChangedListener(SessionStateListener listener) {
        this.sessionStateListener = new WeakReference<>(listener);
    }

    /**
     * Notifies synchronously on the calling thread and does not skip equal states; pauseInternal
     * relies on this to report STOPPED followed by the restored state.
     */
    private void setSessionState(SessionState state) {
        SessionState previous = getSessionState();
        this.sessionState = state;

        SessionStateListener listener = sessionStateListener.get();
        if (listener != null) {
            listener.onSessionStateChanged(previous, getSessionState());
        }
    }

    public SessionState getSessionState() {
        return this.sessionState;
    }

    /**
     * The flag is atomic because onResume reads it from whatever thread delivers the lifecycle
     * signal.
     */
    public void setEnableStartLiveSessionOnResume(boolean enable) {
        this.startLiveOnResume.getAndSet(enable);
    }

    public void setSessionOnResumeCondition(ResumeCondition condition) {
        this.sessionOnResumeCondition = condition;
    }

    public void setStaticFallbackState(StaticFallbackState fallbackState) {
        this.staticFallbackState = fallbackState;
    }

    public void setPointsListener(PointsListener listener) {
        pointsListener = new WeakReference<>(listener);
    }

    public void setCaptureFrameListener(FrameListener listener) {
        captureFrameListener = new WeakReference<>(listener);
    }

    public void setTakePhotoUsingCameraApiListener(PhotoListener listener) {
        photoListener = new WeakReference<>(listener);
    }

    public void setCaptureResultListener(ResultListener listener) {
        captureResultListener = new WeakReference<>(listener);
    }

    public void setCameraFailedToOpenListener(CameraController.ErrorListener listener) {
        cameraFailedListener = new WeakReference<>(listener);
    }

    /**
     * Read on each openCamera call, so a change applies to the next open, not to one already in
     * progress.
     */
    public void setThrowExceptionOnCameraFailedToOpenEnabled(boolean enable) {
        throwOnCameraFailure.getAndSet(enable);
    }

    public void setDoPauseAtCapture(boolean doPause) {
        doPauseAtCapture.getAndSet(doPause);
    }

    /**
     * With SHOW_IMAGE, startStaticSession also queues the bitmap for display besides tracking it;
     * DO_NOTHING only tracks it.
     */
    public void setShowStaticBeforeTracking(StaticDisplayMode displayMode) {
        staticDisplayMode = displayMode;
    }

    @Override
    public void setGPUImageFilter(GPUImageFilter filter) {
        setGPUFilter(filter);
    }

    /**
     * Both size getters return 0 until the surface has been laid out.
     */
    @Override
    public int getGPUSurfaceHeight() {
        return glSurfaceView.getHeight();
    }

    @Override
    public int getGPUSurfaceWidth() {
        return glSurfaceView.getWidth();
    }

    /**
     * Reloads the stored static bitmap on resume. startLiveSession and startStaticSession clear
     * enabled, and the posted runnable checks it on the UI thread, so a bitmap that arrives after
     * another session has started is dropped.
     */
    private static class StaticImageCallback implements BitmapManager.BitmapCallback {
        private final WeakReference<FaceTrackingView> viewRef;
        public boolean enabled = true;

        StaticImageCallback(FaceTrackingView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onLoaded(final Bitmap bitmap) {
            // A memory hit calls back on a pool thread: the session starts on the UI thread, as
            // the others do, so that no frame is drawn before its state is set.
            ThreadUtils.runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    FaceTrackingView view = viewRef.get();
                    if (enabled && view != null) {
                        view.startStaticSession(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Callback of the latest resume reload; it is replaced each time onResume reloads a static
     * session.
     */
    private StaticImageCallback staticImageCallback;

    public void setGLStateListener(GlStateListener listener) {
        glStateListener = new WeakReference<>(listener);
    }

    /**
     * Both flag setters return the previous value, which is how onFrameDrawn tests and clears a
     * request in one atomic step.
     */
    private boolean setCaptureRequested(boolean captureRequested) {
        return this.captureRequested.getAndSet(captureRequested);
    }

    private boolean setResultNotifyRequested(boolean notifyRequested) {
        return resultNotifyRequested.getAndSet(notifyRequested);
    }

    public void setBeforeSurfaceView(BeforeSurfaceView view) {
        this.beforeSurfaceView = new WeakReference<>(view);
    }

    public void setBeforeTextureView(BeforeTextureView view) {
        this.beforeTextureView = new WeakReference<>(view);
    }

    /**
     * Makes the GL surface the only child and shares one default GPUImageFilter between the frame
     * renderer and the scene renderer. It registers this view as both the frame listener and the
     * frame provider, and as the pipeline's listener. When-dirty mode means a frame is drawn only
     * after requestRender, which tracking completion, camera opening and each request method call.
     */
    private void initView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            glSurfaceView = new GLSurfaceView(context, attrs);
        } else {
            glSurfaceView = new GLSurfaceView(context);
        }

        removeAllViews();

        FaceTrackingView.this.addView(glSurfaceView);

        GPUImageFilter filter = new GPUImageFilter();
        gpuFilter = filter;
        this.frameTracker = new FrameRenderer(filter);
        this.frameTracker.setFrameListener(this);
        this.frameTracker.setFrameProvider(this);

        this.renderer = new FaceTrackingRenderer(context,
                frameTracker,
                filter);

        renderer.setGLSurfaceView(glSurfaceView);
        faceTracker = new TrackingPipeline(this);

        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Destroys the frame renderer, stops the session and releases the pipeline. With both
     * references nulled, the start methods later return false and setFaceTracker does nothing; the
     * GL surface itself is kept.
     */
    public void release() {
        if (frameTracker != null) {
            frameTracker.destroy();
        }

        stopSession();
        if (faceTracker != null) {
            faceTracker.release();
        }
        faceTracker = null;
        frameTracker = null;
    }

    /**
     * Ignored once release has run, because the pipeline reference is then null.
     */
    public void setFaceTracker(com.selverel.libs.livefacetracking.FaceTracker tracker) {
        if (faceTracker != null) {
            faceTracker.setTracker(tracker);
        }
    }

    /**
     * Installs the filter and remembers it as the one applyFilters restores.
     */
    public void setGPUFilter(GPUImageFilter filter) {
        gpuFilter = filter;
        renderer.setFilter(filter);
    }

    /**
     * Draws the plain frame until applyFilters puts the filter back.
     */
    public void clearFilters() {
        renderer.setFilter(new GPUImageFilter());
    }

    public void applyFilters() {
        renderer.setFilter(gpuFilter);
    }

    /**
     * The next live frame is tracked from scratch.
     */
    public void resetTracker() {
        if (faceTracker != null) {
            faceTracker.reset();
        }
    }

    /**
     * After registering, the onResume, onPause and onDestroy signals arrive through onSignal and
     * drive the lifecycle methods below.
     */
    public void setToReceiveSignals(SignalActivity activity) {
        if (activity != null) {
            activity.getSignalManager().register(this);
        }
    }

    public boolean startLiveSession() {
        return startLiveSession(lastOpenedFront);
    }

    /**
     * Stops any current session first, which marks it inactive, stops the pipeline thread and
     * stops the camera without waiting. It then disables a pending static reload and asks the
     * controller to open the camera; the open finishes through cameraOpenCallback. Returns false
     * only after release.
     */
    public boolean startLiveSession(boolean cameraOnFront) {
        boolean status = false;
        if (faceTracker != null) {

            stopSession();

            if (staticImageCallback != null) {
                staticImageCallback.enabled = false;
            }

            // Opening goes through the controller, so the renderer receives the camera later in
            // cameraOpenCallback, not before this method returns.
            openCamera(cameraOnFront);

            faceTracker.pause();
            faceTracker.enable();

            markActive();
            setSessionState(SessionState.LIVE);

            status = true;
        }

        return status;
    }

    /**
     * Only tracking output stops; the camera and the render loop keep running, and provideFrame
     * returns null until resumeTracking clears the flag.
     */
    public void pauseTracking() {
        if (faceTracker != null) {
            faceTracker.suspend();
        }

        pauseRequested.getAndSet(true);
    }

    public void resumeTracking() {
        if (faceTracker != null) {
            faceTracker.resume();
        }

        pauseRequested.getAndSet(false);
    }

    public void stopSession() {
        stopSession(false);
    }

    /**
     * Marks the session inactive before requesting a render, so that draw runs clearPreviews and
     * wipes the views. With blocking set, the camera stop waits for completion, as pauseInternal
     * requires before tearing down GL.
     */
    public void stopSession(boolean blocking) {
        markInactive();

        if (faceTracker != null) {
            faceTracker.stopThread();
        }

        requestRender();

        stopCamera(blocking);
        setSessionState(SessionState.STOPPED);
    }

    /**
     * A null bitmap, or a view whose pipeline was released, goes to the fallback instead.
     * Otherwise any running session is stopped, live input is disabled, the bitmap is tracked as a
     * single image and stored under STATIC_IMAGE_KEY for a resume reload. Returns true only when
     * the static session started.
     */
    public boolean startStaticSession(Bitmap bitmap) {
        boolean status = false;

        if (faceTracker != null && bitmap != null) {
            stopSession();

            if (staticImageCallback != null) {
                staticImageCallback.enabled = false;
            }

            faceTracker.disable();

            if (staticDisplayMode == StaticDisplayMode.SHOW_IMAGE) {
                faceTracker.queueBitmap(bitmap);
            }

            faceTracker.trackImage(bitmap);

            markActive();
            bitmapManager.put(STATIC_IMAGE_KEY, bitmap);
            setSessionState(SessionState.STATIC);
            status = true;
        } else {
            restoreStaticFallback();
        }

        return status;
    }

    /**
     * With fallback LIVE, a live session is started on the last opened side; otherwise the view is
     * left stopped.
     */
    private void restoreStaticFallback() {
        if (staticFallbackState == StaticFallbackState.LIVE) {
            startLiveSession();
        } else {
            stopSession();
        }
    }

    /**
     * The value multiplies each surface side directly: 0.5 turns a 1080x1920 surface into a
     * 540x960 after frame, and 1 keeps full size.
     */
    public void setCapturedAfterFrameScale(float scalePercent) {
        capturedAfterFrameScale = scalePercent;
    }

    /**
     * Keeps the last capture mode; the capture itself happens in onFrameDrawn after the requested
     * draw.
     */
    public void requestCapture() {
        setCaptureRequested(true);
        requestRender();
    }

     /**
      * Takes a still through the Camera API, separate from the GL capture path, and needs an open
      * camera. Flash turns on only for a back camera when flashState is set and the camera reports
      * a flash mode; the picture size is fixed at 1280x720. The result arrives in onPictureTaken.
      */
     public void takePhoto(boolean flashState) {
         Camera.Parameters p = cameraController.getCamera().getParameters();
         if (cameraController.getCamera().getParameters().getFlashMode() != null) {
             if (flashState && cameraFacing == CameraFacing.BACK) {
                 p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
             } else {
                 p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
             }
         }
         p.setPictureSize(1280, 720);
         cameraController.getCamera().setParameters(p);
         cameraController.getCamera().takePicture(null, null, this);
     }

    /**
     * The listener is done with the captured frames: a view paused at the capture goes on.
     */
    public void releaseCapturedFrames() {
        if (doPauseAtCapture.get()) {
            resumeTracking();
        }
    }

    /**
     * The result sent is whichever one the next draw's processTrackingFrame reads.
     */
    public void requestTrackingResult() {
        setResultNotifyRequested(true);
        requestRender();
    }

    /**
     * The mode is written before the flag is raised, so the draw that consumes the flag reads this
     * mode.
     */
    public void requestCapture(CaptureMode mode) {
        captureMode = mode;
        setCaptureRequested(true);
        requestRender();
    }

    /**
     * Reopens the same side only while the controller reports it is running; the session state and
     * the pipeline are left as they are.
     */
    public void restartCamera() {
        if (cameraController.isRunning()) {
            openCamera(cameraFacing == CameraFacing.FRONT);
        }
    }

    /**
     * cameraFacing changes before the open finishes, while lastOpenedFront waits for the open
     * callback.
     */
    private void openCamera(final boolean cameraOnFront) {
        CameraController.ErrorListener listener = cameraFailedListener.get();
        cameraFacing = cameraOnFront ? CameraFacing.FRONT : CameraFacing.BACK;

        cameraController.startCamera(getContext(),
                cameraOnFront,
                throwOnCameraFailure.get(),
                listener,
                this,
                cameraOpenCallback);
    }

    private void stopCameraAsync() {
        stopCamera(false);
    }

    private void stopCamera(boolean blocking) {
        if (blocking) {
            cameraController.stopBlocking();
        } else {
            cameraController.stopAsync();
        }
    }

    /**
     * Any camera error leads to opening the front camera again, whichever side failed.
     */
    @Override
    public void onError(int error, Camera camera) {
        openCamera(true);
    }

    /**
     * Restarts the whole live session on the opposite side, including the stop and the pipeline
     * reset steps.
     */
    public void switchCamera() {
        startLiveSession(cameraFacing == CameraFacing.BACK);
    }

    public boolean hasFrontCamera() {
        return cameraManager.hasFrontCamera();
    }

    public boolean hasBackCamera() {
        return cameraManager.hasBackCamera();
    }

    @Override
    public void onPreviewFrame(FrameRenderer source, Camera camera, byte[] data, int width, int height) {

        if (faceTracker != null) {
            CameraUtils.Rotation rotation = CameraController.computeRotation(getContext(),
                    lastOpenedFront);
            faceTracker.processFrame(width, height, data, rotation);
        }

        if (camera != null) {
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    public Frame provideFrame(FrameRenderer source) {
        return !sessionActive ? clearPreviews() :
               pauseRequested.get() ? null : processTrackingFrame();
    }

    /**
     * Always returns null, so provideFrame hands the renderer no frame while the previews are
     * empty.
     */
    public Frame clearPreviews() {
        FrameRenderer ft = frameTracker;
        if (ft != null) {
            ft.clearFrame();
        }

        BeforeSurfaceView bsv = beforeSurfaceView.get();
        if (bsv != null) {
            bsv.clearSurface();
        }


        BeforeTextureView btv = beforeTextureView.get();
        if (btv != null) {
            btv.clearTexture();
        }

        return null;
    }

    /**
     * Picks the live result or the single image result by session state and converts its frame
     * into the reused RGB cache. The pixels go to the frame renderer at the result's size, and the
     * points listener is told synchronously on the thread that called provideFrame. Returns null
     * when the view is released or stopped, or when there is no valid frame.
     */
    public Frame processTrackingFrame() {
        final TrackingPipeline t = faceTracker;
        final FrameRenderer ft = frameTracker;

        if (t == null || ft == null) {
            return null;
        }

        SessionState sessionState = getSessionState();
        if (sessionState == SessionState.STOPPED) {
            return null;
        }

        // capture static or live image
        final boolean live = sessionState == SessionState.LIVE;
        final TrackingResult trackingResult = live ? t.getResult() : t.getImageResult();
        lastTrackingResult = trackingResult;

        if (trackingResult == null || trackingResult.isEmpty()) {
            return null;
        }

        if (!trackingResult.frame.isValid()) {
            return null;
        }

        // Reallocates when the cache is missing, invalid, or its length differs from
        // width*height*3. For example, 640x480 needs 921600 bytes, so a switch to 1280x720
        // (2764800) builds a new frame.
        if (cachedFrame == null || !cachedFrame.isValid()
                || cachedFrame.data.length !=
                trackingResult.frame.width * trackingResult.frame.height * 3) {
            if (trackingResult.frame.format == Frame.FrameFormat.FRAME_BGR) {
                cachedFrame = new Frame(trackingResult.frame.width,
                        trackingResult.frame.height,
                        RawImageConverter.convertBgrToRgb(
                                trackingResult.frame.width,
                                trackingResult.frame.height,
                                trackingResult.frame.data),
                        Frame.FrameFormat.FRAME_RGB);
            } else if (trackingResult.frame.format == Frame.FrameFormat.FRAME_BGRA) {
                cachedFrame = new Frame(trackingResult.frame.width,
                        trackingResult.frame.height,
                        RawImageConverter.convertBgraToRgb(
                                trackingResult.frame.width,
                                trackingResult.frame.height,
                                trackingResult.frame.data),
                        Frame.FrameFormat.FRAME_RGB);
            } else if (trackingResult.frame.format == Frame.FrameFormat.FRAME_RGB) {
                cachedFrame = trackingResult.frame.copy();
            } else {
                // An unknown format throws here and aborts the draw in progress.
                throw new RuntimeException("invalid face tracking result frame format");
            }
        } else {
            // Same byte count: convert in place without allocating. The width, height and format
            // are still set because 640x480 and 480x640 share a length.
            if (trackingResult.frame.format == Frame.FrameFormat.FRAME_BGR) {
                RawImageConverter.convertBgrToRgbInto(trackingResult.frame.width,
                        trackingResult.frame.height,
                        trackingResult.frame.data, cachedFrame.data);
                cachedFrame.width = trackingResult.frame.width;
                cachedFrame.height = trackingResult.frame.height;
                cachedFrame.format = Frame.FrameFormat.FRAME_RGB;
            } else if (trackingResult.frame.format == Frame.FrameFormat.FRAME_BGRA) {
                RawImageConverter.convertBgraToRgbInto(trackingResult.frame.width,
                        trackingResult.frame.height,
                        trackingResult.frame.data, cachedFrame.data);
                cachedFrame.width = trackingResult.frame.width;
                cachedFrame.height = trackingResult.frame.height;
                cachedFrame.format = Frame.FrameFormat.FRAME_RGB;
            } else if (trackingResult.frame.format == Frame.FrameFormat.FRAME_RGB) {
                trackingResult.frame.copyTo(cachedFrame);
            } else {
                throw new RuntimeException("invalid face tracking result frame format");
            }
        }

        if (cachedFrame == null || !cachedFrame.isValid()) {
            return null;
        }

        // hand frame data to the renderer
        ft.setFrameData(cachedFrame.data,
                trackingResult.frame.width,
                trackingResult.frame.height);

        // Fires on every successful frame, tagged by where it came from; the returned cachedFrame
        // is the buffer reused on the next draw.
        final PointsListener listener = pointsListener.get();
        if (listener != null) {
            listener.onFrame(trackingResult,
                                live ? PointsListener.SourceMode.LIVE
                                    : PointsListener.SourceMode.STATIC);
        }

        return cachedFrame;
    }

    @Override
    public void onFrameDrawn(GL10 gl, Frame provideResult) {
        BeforeTextureView btv = beforeTextureView.get();
        if (btv != null && provideResult != null && provideResult.isValid()) {
            btv.setFrame(provideResult);
        }

        BeforeSurfaceView bsv = beforeSurfaceView.get();
        if (bsv != null && provideResult != null && provideResult.isValid()) {
            bsv.setFrame(provideResult);
        }

        boolean notifyResult = setResultNotifyRequested(false);
        if (notifyResult) {
            // lastTrackingResult may be null or empty here, and the listener receives it as is.
            ResultNotifyTask resultTask = new ResultNotifyTask(lastTrackingResult,
                                                                        captureResultListener.get());

            resultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        boolean captureRequested = setCaptureRequested(false);
        if (captureRequested) {
            final CaptureMode mode = captureMode;
            Frame frontFrame = null;
            Frame backFrame = null;

            if (mode == CaptureMode.BEFORE_AND_AFTER || mode == CaptureMode.BEFORE_ONLY) {
                // provideResult is the cachedFrame buffer that the next processTrackingFrame
                // writes into, so it is not handed out directly.
                frontFrame = provideResult != null ? provideResult.copy() : new Frame();
            }

            if (mode == CaptureMode.BEFORE_AND_AFTER || mode == CaptureMode.AFTER_ONLY) {
                // The readback covers the whole surface, and scaling happens afterwards. For
                // example, 1080x1920 at 0.5 in RGB fills raw with 3*540*960 = 1555200 bytes.
                final int srcWidth = glSurfaceView.getWidth();
                final int srcHeight = glSurfaceView.getHeight();

                final int outputWidth = (int) ((float) srcWidth *capturedAfterFrameScale);
                final int outputHeight = (int) ((float) srcHeight *capturedAfterFrameScale);

                int format = GLES20.GL_RGB;

                // On x86 ABIs the read uses RGBA from the start, so the 4-channel branch below
                // handles it.
                if (Build.CPU_ABI.contains("x86")) {
                    format = GLES20.GL_RGBA;
                }

                int channels = format == GLES20.GL_RGB ? 3 : 4;

                byte[] raw = new byte[channels * outputWidth * outputHeight];

                try {
                    // read through a pixel buffer object first
                    byte[] tmp = readPixelsViaPbo(gl, srcWidth, srcHeight, channels, format);
                    // Null means the PBO path was not available or mapping failed, so the frame is
                    // read directly into client memory.
                    if (tmp == null) {
                        // fall back to a plain glReadPixels
                        tmp = new byte[channels * srcWidth * srcHeight];
                        ByteBuffer dst = ByteBuffer.wrap(tmp);
                        dst.position(0);
                        gl.glReadPixels(0, 0, srcWidth, srcHeight, format, GLES20.GL_UNSIGNED_BYTE,
                                dst);

                        // RGB reads may be unsupported; retry as RGBA
                        if (gl.glGetError() != GLES20.GL_NO_ERROR && format == GLES20.GL_RGB) {
                            // The fallback read returns four channels, so raw is reallocated to
                            // match the scaled size.
                            tmp = new byte[4 * srcWidth * srcHeight];
                            raw = new byte[4 * outputWidth * outputHeight];
                            dst = ByteBuffer.wrap(tmp);
                            dst.position(0);
                            gl.glReadPixels(0, 0, srcWidth, srcHeight,
                                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, dst);
                            channels = 4;
                        }
                    }

                    // glReadPixels returns rows from the bottom up, so after scaling, the rows are
                    // flipped vertically to put the image upright.
                    if (channels == 4) {
                        RawImageConverter.scaleBgra(srcWidth,
                                                        srcHeight,
                                                        tmp,
                                                        outputWidth,
                                                        outputHeight,
                                                        raw);
                        RawImageConverter.flipBgraInPlace(outputWidth,
                                                        outputHeight,
                                                        raw,
                                                        RawImageConverter.FlipMode.VERTICAL_FLIP);
                        backFrame = new Frame(outputWidth,
                                                outputHeight,
                                                raw,
                                                Frame.FrameFormat.FRAME_RGBA);
                    } else {
                        RawImageConverter.scaleBgr(srcWidth, srcHeight,
                                                    tmp,
                                                    outputWidth, outputHeight,
                                                    raw);
                        RawImageConverter.flipBgrInPlace(outputWidth,
                                                        outputHeight,
                                                        raw,
                                                        RawImageConverter.FlipMode.VERTICAL_FLIP);
                        backFrame = new Frame(outputWidth,
                                                outputHeight,
                                                raw,
                                                Frame.FrameFormat.FRAME_RGB);
                    }
                } catch (GLException e) {
                    e.printStackTrace();
                    backFrame = null;
                }
            }

            // The pause comes after the readback so this capture is complete, and later draws stop
            // updating until releaseCapturedFrames.
            final boolean pause = doPauseAtCapture.get();
            if (pause) {
                pauseTracking();
            }

            // The listener is looked up now, and the frames are delivered off the GL thread.
            final FrameNotifyTask frameTask = new FrameNotifyTask(frontFrame,
                    backFrame,
                    captureFrameListener.get());

            frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * PBO state is created on the first PBO readback and reused on later ones; it is touched only
     * from the GL thread inside onFrameDrawn.
     */
    int pboId = 0;
    ByteBuffer pixelBuffer = null;
    byte[] pixelArray = null;

    /**
     * Returns null when the GL major version is below 3, when the API level is below KitKat, or
     * when mapping fails; the caller then reads directly. On success it returns pixelArray itself,
     * which is shared across calls.
     */
    private byte[] readPixelsViaPbo(GL10 gl, int width, int height, int channels,
                                    int format) throws GLException {

        String versionString = gl.glGetString(GL10.GL_VERSION);
        boolean readPixelsPboOk = false;

        // the first digit in the version string is the major GL version
        if (versionString != null) {
            // Only the first digit counts: "OpenGL ES 3.0" enables the PBO path, and "OpenGL ES
            // 2.0" does not.
            for (int i = 0; i < versionString.length(); ++i) {
                String character = String.valueOf(versionString.charAt(i));
                if (TextUtils.isDigitsOnly(character)) {
                    try {
                        Integer val = Integer.valueOf(character);
                        if (val != null && val >= 3) {
                            readPixelsPboOk = true;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        // Below KitKat the PBO path is always off, whatever the version string says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            readPixelsPboOk = false;
        }

        byte[] rgba = null;

        if (readPixelsPboOk) {

            if (pixelBuffer == null || pixelArray == null) {
                pixelArray = new byte[width * height * channels];
                pixelBuffer = ByteBuffer.wrap(pixelArray);
            }

            // The pack buffer is generated, sized with GL_STATIC_READ and unbound once; later
            // calls reuse pboId.
            if (pboId <= 0) {
                // create the pixel pack buffer once
                int bufCount = 1;
                int[] tmp = new int[bufCount];
                GLES30.glGenBuffers(1, tmp, 0);
                pboId = tmp[0];

                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboId);
                GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * channels,
                                        pixelBuffer, GLES30.GL_STATIC_READ);
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
            }

            if (pboId > 0) {
                GLES30.glReadBuffer(GLES30.GL_BACK);
                // With the pack buffer bound, the pixel read issued through JNIFrameCaptureHelper
                // lands in the buffer object at offset 0 rather than in client memory.
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboId);

                pixelBuffer.position(0);
                JNIFrameCaptureHelper.jniGlReadPixelsPBO(0, 0, width, height,
                                                            format, GLES20.GL_UNSIGNED_BYTE);

                // The buffer is mapped read-only and copied into pixelArray through pixelBuffer,
                // then unmapped and unbound even if mapping returned null.
                ByteBuffer pixelMap = (ByteBuffer) GLES30.glMapBufferRange(
                        GLES30.GL_PIXEL_PACK_BUFFER,
                        0,
                        width * height * channels, GLES30.GL_MAP_READ_BIT);

                if (pixelMap != null) {
                    pixelBuffer.position(0);
                    pixelMap.position(0);
                    pixelBuffer.put(pixelMap);
                }

                GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

                // The array is returned only when the mapping succeeded, so a failed map leads the
                // caller to read directly.
                if (pixelMap != null) {
                    rgba = pixelArray;
                }
            }
        }

        return rgba;
    }

    @Override
    public void onTrackingComplete() {
        requestRender();
    }

    /**
     * Sets only the media-overlay Z order, exactly as setZOrderMediaOverlay does.
     */
    public void setLimitFrameSize(boolean limitFrameSize) {
        glSurfaceView.setZOrderMediaOverlay(limitFrameSize);
    }

    public void setZOrderMediaOverlay(boolean on) {
        glSurfaceView.setZOrderMediaOverlay(on);
    }

    public void requestRender() {
        glSurfaceView.requestRender();
    }

    /**
     * Preconditions.check rejects any value other than the two GLSurfaceView render modes.
     */
    public void setRenderMode(int mode) {
        Preconditions.check(
                mode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
                        || mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY,
                "invalid rendermode");

        glSurfaceView.setRenderMode(mode);
    }

    public void markActive() {
        sessionActive = true;
    }

    public void markInactive() {
        sessionActive = false;
    }

    /**
     * The GL child follows this view's visibility so its surface is shown or hidden with the
     * container.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        glSurfaceView.setVisibility(visibility);
    }

    @Override
    public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
        if (signal.equals("onResume")) {
            onResume();
        } else if (signal.equals("onPause")) {
            onPause();
        } else if (signal.equals("onDestroy")) {
            release();
            FramebufferPool factory = FramebufferPool.getInstance();
            factory.releaseAll();
        }
    }

    public void pauseWithoutWaiting() {
        pauseInternal(false);
    }

    public void onPause() {
        pauseInternal(true);
    }

    /**
     * Saves the session state, stops the session while waiting for the camera, then restores the
     * saved state so onResume knows what to restart; the listener therefore sees STOPPED followed
     * by the old state. When waiting is requested and the surface is ready, it queues a marker on
     * the GL thread and waits up to 500 ms for it before pausing the surface, then releases
     * renderer resources and the framebuffer pool.
     */
    public void pauseInternal(boolean waitForThread) {

        SessionState sessionState = getSessionState();

        stopSession(true);

        setSessionState(sessionState);

        FrameRenderer glThread = frameTracker;
        if (glThread != null) {
            glThread.stopPreview();
            glThread.clearFrame();

            if (waitForThread && glThread.isSurfaceReady() && getContext() != null) {
                // glDone is reset before the marker is queued and tested under the lock before
                // waiting, so a notify that fires first is not lost.
                glDone = false;
                frameTracker.runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FaceTrackingView.this.pauseLock) {
                            glDone = true;
                            pauseLock.notify();
                        }
                    }
                });

                requestRender();

                // wait briefly for the GL thread to run the queued task
                synchronized (pauseLock) {
                    try {
                        if (!glDone) {
                            // The 500 ms limit keeps the caller from blocking if the GL thread
                            // never draws again.
                            pauseLock.wait(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        glSurfaceView.onPause();

        if (glThread != null) {
            glThread.releaseResources();
        }

        GlStateListener listener = glStateListener.get();
        if (listener != null) {
            listener.onAfterPause(FaceTrackingView.this);
        }

        FramebufferPool factory = FramebufferPool.getInstance();
        factory.releaseAll();
    }

    /**
     * Handshake between pauseInternal on the caller's thread and the marker it queues on the GL
     * thread.
     */
    volatile boolean glDone;
    final Object pauseLock = new Object();

    /**
     * Wraps the GL surface resume in the before and after listener calls, then may restart a
     * session from the state saved at pause. LIVE with a live-restarting condition, or the force
     * flag, starts live on the last opened side. STATIC with a static-restarting condition reloads
     * the stored bitmap, and the callback starts it on the UI thread.
     */
    public void onResume() {
        GlStateListener listener = glStateListener.get();
        if (listener != null) {
            listener.onBeforeResume(FaceTrackingView.this);
        }

        glSurfaceView.onResume();

        if (listener != null) {
            listener.onAfterResume(FaceTrackingView.this);
        }

        if ((sessionOnResumeCondition.startLiveOnResume
                && getSessionState() == SessionState.LIVE)
                || startLiveOnResume.get()) {
            startLiveSession();
        } else if (sessionOnResumeCondition.startStaticOnResume
                && getSessionState() == SessionState.STATIC) {
            staticImageCallback = new StaticImageCallback(this);
            bitmapManager.get(STATIC_IMAGE_KEY, staticImageCallback);
        }
    }

    /**
     * Each constant carries two flags that onResume tests against the saved session state.
     */
    public static enum ResumeCondition {
        START_LIVE_AND_STATIC_ON_RESUME(true, true),
        START_LIVE_ON_RESUME(true, false),
        START_STATIC_ON_RESUME(false, true),
        DO_NOT_START_SESSION_ON_RESUME(false, false);

        public final boolean startLiveOnResume, startStaticOnResume;

        ResumeCondition(boolean startLiveOnResume, boolean startStaticOnResume) {
            this.startLiveOnResume = startLiveOnResume;
            this.startStaticOnResume = startStaticOnResume;
        }
    }

    /**
     * Chooses whether a static bitmap is also queued for display or only tracked.
     */
    public static enum StaticDisplayMode {
        DO_NOTHING,
        SHOW_IMAGE
    }

    /**
     * STOPPED makes processTrackingFrame return null; STATIC and LIVE choose which pipeline result
     * is read.
     */
    public static enum SessionState {
        STOPPED, STATIC, LIVE
    }

    public static enum StaticFallbackState {
        STOPPED, LIVE
    }

    /**
     * BEFORE frames copy the tracked input frame, while AFTER frames read back the rendered
     * surface at the scaled size.
     */
    public static enum CaptureMode {
        BEFORE_AND_AFTER,
        BEFORE_ONLY,
        AFTER_ONLY
    }

    private enum CameraFacing {
        FRONT,
        BACK
    }

    public static interface SessionStateListener {
        void onSessionStateChanged(SessionState previous, SessionState current);
    }

    /**
     * Either argument may be null when that frame was not requested, failed, or was invalid; it is
     * called on a pool thread.
     */
    public static interface FrameListener {
        void onFrames(Frame beforeFrame, Frame afterFrame);
    }

    public interface ResultListener {
        void onResult(TrackingResult result);
    }

    public interface PhotoListener {
        void onPhotoTaken(Bitmap photo);
    }

    /**
     * onAfterPause comes after GL resources are released; the two resume calls bracket the GL
     * surface resume.
     */
    public static interface GlStateListener {
        void onBeforeResume(FaceTrackingView view);

        void onAfterResume(FaceTrackingView view);

        void onAfterPause(FaceTrackingView view);
    }
}
