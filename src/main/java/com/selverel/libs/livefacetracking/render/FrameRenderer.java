/*
 * Extends GPUImageRenderer. Fields set from the UI thread are read on the GL and camera callback
 * threads, hence volatile. In onDrawFrame the provider runs before the base draw, so the texture
 * upload that setFrameData queues runs at the start of that same draw. The frame is then drawn
 * with the frame listener's tracked data.
 */
package com.selverel.libs.livefacetracking.render;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Draws the tracked frames through the filter. It is the camera's preview callback: each preview
 * frame goes to the frame listener, which tracks it. On each draw the frame provider hands the
 * frame to show (as RGB through setFrameData), the frame is drawn, then the listener hears of it.
 */
public class FrameRenderer extends GPUImageRenderer {

    public interface FaceTrackerFrameListener {
        void onPreviewFrame(FrameRenderer source, Camera camera, byte[] data, int width, int height);

        void onFrameDrawn(GL10 gl, Frame frame);
    }

    public interface FaceTrackerFrameProvider {
        Frame provideFrame(FrameRenderer source);
    }

    private volatile FaceTrackerFrameListener frameListener;
    private volatile FaceTrackerFrameProvider frameProvider;
    /**
     * The camera whose frames are accepted. stopPreview nulls it, which turns every later frame
     * away.
     */
    private volatile Camera camera;
    /**
     * Kept here so releaseResources can destroy whichever filter is current.
     */
    private volatile GPUImageFilter filter;
    private volatile boolean surfaceReady = false;
    /**
     * Touched only on the GL thread, so it needs no volatile.
     */
    private Bitmap frameBitmap;

    public FrameRenderer(GPUImageFilter filter) {
        super(filter);
        this.filter = filter;
    }

    public void setFrameListener(FaceTrackerFrameListener listener) {
        frameListener = listener;
    }

    public void setFrameProvider(FaceTrackerFrameProvider provider) {
        frameProvider = provider;
    }

    @Override
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        super.setFilter(filter);
    }

    /**
     * Frames of a camera other than the one set up last are dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final FaceTrackerFrameListener listener = frameListener;
        // A null listener or a stale camera drops the frame without reading its size.
        if (listener != null && camera == this.camera) {
            final Camera.Size size = camera.getParameters().getPreviewSize();
            listener.onPreviewFrame(this, camera, data, size.width, size.height);
        }
    }

    /**
     * On the next draw, the camera gets a texture to preview into and this renderer as its preview
     * callback, and its preview starts.
     */
    @Override
    public void setUpSurfaceTexture(Camera camera) {
        // The camera is set before the base call, so the first preview frames already pass the
        // check in onPreviewFrame.
        this.camera = camera;
        super.setUpSurfaceTexture(camera);
    }

    public void stopPreview() {
        camera = null;
    }

    /**
     * Called from provideFrame on the GL thread; the bitmap is reused while the size stays.
     */
    public void setFrameData(byte[] rgb, int width, int height) {
        // A new bitmap is made only when the size changes. For example, 640x480 frames keep
        // reusing one bitmap until a 1280x720 frame arrives.
        if (frameBitmap == null || frameBitmap.getWidth() != width || frameBitmap.getHeight() != height) {
            frameBitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        BitmapConverter.fillBitmapFromRgb(frameBitmap, width, height, rgb);
        // False keeps GPUImage from recycling the bitmap after upload. It is refilled on the next
        // frame, which would fail on a recycled bitmap.
        setImageBitmap(frameBitmap, false);
    }

    public void clearFrame() {
        deleteImage();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // Set only after the base has built the GL state, and set back to false by
        // releaseResources.
        surfaceReady = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        final FaceTrackerFrameProvider provider = frameProvider;
        // The provider runs before the base draw so that its frame's queued upload is drawn now,
        // not one frame late.
        final Frame frame = provider != null ? provider.provideFrame(this) : null;

        super.onDrawFrame(gl);

        final FaceTrackerFrameListener listener = frameListener;
        if (listener != null) {
            listener.onFrameDrawn(gl, frame);
        }
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public void runOnDraw(Runnable runnable) {
        // Lets callers outside the renderer queue GL work that runs at the start of the next draw.
        super.runOnDraw(runnable);
    }

    /**
     * The GL context goes with the surface: the filter and the frame texture are made anew on the
     * next one.
     */
    public void releaseResources() {
        surfaceReady = false;
        deleteImage();
        // Read once into a local, so a concurrent setFilter can't swap it between the null check
        // and destroy.
        final GPUImageFilter f = filter;
        if (f != null) {
            f.destroy();
        }
    }

    public void destroy() {
        // Resources go first, then the camera link, then the callbacks, so no later frame or draw
        // reaches a listener.
        releaseResources();
        stopPreview();
        frameListener = null;
        frameProvider = null;
    }
}
