/*
 * Opens and releases a single android.hardware.Camera on a private HandlerThread and works out how
 * camera frames must be rotated to match the display. startCamera and the stop methods only post
 * work to that thread's Handler, so opening and releasing run one after another in call order. The
 * previewing flag records the latest request and is checked between open steps, so a stop
 * requested mid-open ends the open early and the queued release frees whatever was opened. Results
 * reach callers through OpenCallback and ErrorListener, passed to ThreadUtils.executeOnPool rather
 * than called directly.
 */
package com.selverel.libs.livefacetracking.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.WindowManager;

import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.livefacetracking.camera.CameraUtils.Rotation;

import java.util.concurrent.atomic.AtomicBoolean;

public class CameraController {

    /**
     * Used for a front camera whenever the rotation cannot be computed, and as the fallback when
     * the computed angle is not 0, 90, 180 or 270.
     */
    public static final CameraUtils.Rotation DEFAULT_ROTATION = CameraUtils.Rotation.ROTATE270_FLIP;

    /**
     * Called once per start request: with the opened camera on success, or with null after a
     * failure that was also reported to ErrorListener. No call is made when the open is abandoned
     * because a stop came in, or when the context is null.
     */
    public interface OpenCallback {
        void onCameraOpened(final Camera camera, final boolean isFront);
    }

    /**
     * Receives exceptions that occur while opening the camera.
     */
    public interface ErrorListener {
        public void onError(Exception e);
    }

    /**
     * The camera this controller currently owns; every read and write goes through lock so the
     * camera thread and callers of getCamera see the same value.
     */
    private Camera camera = null;
    private final Object lock = new Object();

    /**
     * Installs newCamera and returns the previous one in one locked step, so releaseCamera hands
     * each opened camera to exactly one release.
     */
    private Camera swapCamera(Camera newCamera) {
        synchronized (lock) {
            Camera old = camera;
            camera = newCamera;
            return old;
        }
    }

    /**
     * Returns null before the first successful open and after each release.
     */
    public Camera getCamera() {
        synchronized (lock) {
            return camera;
        }
    }

    private void setCamera(Camera newCamera) {
        synchronized (lock) {
            camera = newCamera;
        }
    }

    /**
     * Writes the static CameraUtils.limitPreviewSize, so the setting affects every controller and
     * takes effect on the next open, where getBestPreviewSize caps the target size at 640x480.
     */
    public void setLimitPreviewSize(boolean enable) {
        synchronized (lock) {
            CameraUtils.limitPreviewSize = enable;
        }
    }

    /**
     * Written on the camera thread by startCameraInternal before the camera is opened; it stays
     * DEFAULT_ROTATION until a start reaches that step.
     */
    private CameraUtils.Rotation rotation = DEFAULT_ROTATION;

    /**
     * Holds the last requested state, true after a start request and false after a stop request,
     * not whether a camera is actually open; startCameraInternal polls it to abandon an open that
     * a later stop has overtaken.
     */
    private AtomicBoolean previewing = new AtomicBoolean(false);
    /**
     * Created lazily by startOnThread or a stop method and not quit anywhere here, so one thread
     * serves the controller for its whole life.
     */
    private CameraThread thread = null;

    /**
     * A HandlerThread whose Handler runs open and release requests strictly in posting order,
     * which is what lets a release posted after an open free the camera that open produced.
     */
    private class CameraThread extends HandlerThread {
        Handler h = null;
        final Object monitor = new Object();
        volatile boolean finished;

        CameraThread() {
            super("CameraHandlerThread");
            // The thread must be started before getLooper, which blocks until the looper exists,
            // so the Handler can be built in the constructor.
            start();
            h = new Handler(getLooper());
        }

        void postOpen(final Context context, final boolean front, final boolean strict, final ErrorListener errorListener, final Camera.ErrorCallback errorCallback, final OpenCallback openCallback) {
            // The flag is set on the calling thread before posting, so isRunning turns true at
            // once even though the open has not begun.
            previewing.getAndSet(true);
            h.post(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    startCameraInternal(context, front, strict, errorListener, errorCallback, openCallback);
                }
            });
        }

        void postRelease() {
            // Clearing the flag before posting makes an open already running on the camera thread
            // bail out at its next check; the release queued here then runs after it.
            previewing.getAndSet(false);
            h.post(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    releaseCamera();
                }
            });
        }

        void postReleaseAndWait() {
            previewing.getAndSet(false);
            // Reset before posting so a value left over from an earlier call cannot end the wait
            // early.
            finished = false;
            h.post(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    releaseCamera();
                    synchronized (monitor) {
                        finished = true;
                        monitor.notify();
                    }
                }
            });
            synchronized (monitor) {
                // Checked under monitor, so if the release already finished before this thread got
                // here, the notify is not missed and no wait happens; an interrupt is printed and
                // the method returns without waiting further.
                if (!finished) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isRunning() {
        return previewing.get();
    }


    /**
     * Returns immediately; the open happens on the camera thread and its outcome arrives through
     * callback or errorListener. With strict true, open failures also throw RuntimeException on
     * the camera thread.
     */
    public void startCamera(Context context, boolean front, boolean strict, ErrorListener errorListener, Camera.ErrorCallback errorCallback, OpenCallback callback) {
       startOnThread(context,  front,  strict, errorListener,  errorCallback, callback);
    }

    private void startCameraInternal (final Context context, final boolean front, final boolean strict, final ErrorListener errorListener, final Camera.ErrorCallback errorCallback, final OpenCallback openCallback) {

        //fail-safe, releases camera in the case it wasn't released
        releaseCamera();
        // Returning here, after a stop has already been requested, sends no callback at all; the
        // same holds for every later isRunning check.
        if (!isRunning()) {
            return;
        }

        if (context == null) {
            return;
        }


        // Permission is checked before any camera call; without it the caller gets a
        // SecurityException and a null camera, and nothing is opened.
        if (context.checkPermission(android.Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            ThreadUtils.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(new SecurityException("CAMERA permission not granted"));
                    }
                    if (openCallback != null) {
                        openCallback.onCameraOpened(null, front);
                    }
                }
            });
            return;
        }

        // Built per open; it picks ModernCameraAccess or LegacyCameraAccess by SDK level.
        CameraManager manager = new CameraManager(context);
        if (!isRunning()) {
            return;
        }

        //figure out rotation
        CameraInfo info = new CameraInfo();
        if (front) {
            Camera.getCameraInfo(manager.getCameraIndex(CameraInfo.CAMERA_FACING_FRONT), info);
        } else {
            Camera.getCameraInfo(manager.getCameraIndex(CameraInfo.CAMERA_FACING_BACK), info);
        }
        // Any exception while computing the rotation is caught and replaced by a fixed rotation,
        // so the open still goes ahead.
        try {
            // Decide rotation from orientation
            int display_rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            int rotDeg = 0;
            switch (display_rotation) {
                case Surface.ROTATION_0:
                    rotDeg = 0;
                    break;
                case Surface.ROTATION_90:
                    rotDeg = 90;
                    break;
                case Surface.ROTATION_180:
                    rotDeg = 180;
                    break;
                default:
                    rotDeg = 270;
                    break;
            }
            // Combines the sensor mounting angle with the display angle; a back camera mounted at
            // 90 on a display at ROTATION_0 gives (0 + 360 - 90) % 360 = 270, so rotation becomes
            // ROTATE270_NOFLIP.
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + rotDeg) % 360;
            } else {
                result = (rotDeg + (360 - info.orientation)) % 360;
            }
            // This branch goes by the front request flag, while the formula above goes by the
            // facing the device reports.
            if (front) {
                switch (result) {
                    case 0:
                        rotation = Rotation.ROTATE0_FLIP;
                        break;
                    case 90:
                        rotation = Rotation.ROTATE90_FLIP;
                        break;
                    case 180:
                        rotation = Rotation.ROTATE180_FLIP;
                        break;
                    case 270:
                        rotation = Rotation.ROTATE270_FLIP;
                        break;
                    default:
                        rotation = Rotation.ROTATE270_FLIP;
                        break;
                }
            } else {
                switch (result) {
                    case 0:
                        rotation = Rotation.ROTATE0_NOFLIP;
                        break;
                    case 90:
                        rotation = Rotation.ROTATE90_NOFLIP;
                        break;
                    case 180:
                        rotation = Rotation.ROTATE180_NOFLIP;
                        break;
                    case 270:
                        rotation = Rotation.ROTATE270_NOFLIP;
                        break;
                    default:
                        rotation = Rotation.ROTATE0_NOFLIP;
                        break;
                }
            }
        } catch (Exception ex) {
            if (front) {
                rotation = DEFAULT_ROTATION;
            } else {
                rotation = Rotation.ROTATE0_NOFLIP;
            }
        }

        if (!isRunning()) {
            return;
        }

        // On failure both callbacks are scheduled before returning or throwing, so the caller
        // hears about it even in strict mode, where this thread then throws.
        try {
            if (front) {
                setCamera(manager.openFrontCamera());
            } else {
                setCamera(manager.openBackCamera());
            }
        } catch (final Exception e) {
            ThreadUtils.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(e);
                    }
                    if (openCallback != null) {
                        openCallback.onCameraOpened(null, front);
                    }
                }
            });
            e.printStackTrace();
            if (strict) {
                throw new RuntimeException("Camera failed to open");
            } else {
                return;
            }
        }

        if (!isRunning()) {
            return;
        }

        // Null here when openByFacing returned null instead of throwing, as LegacyCameraAccess
        // does for a front request.
        final Camera camera = getCamera();
        if (camera != null) {
            camera.setErrorCallback(errorCallback);

            if (!isRunning()) {
                return;
            }

            // set parameters
            Camera.Parameters params = camera.getParameters();

            if (!isRunning()) {
                return;
            }

            // The size is chosen with the rotation just computed, because a transposed rotation
            // swaps the screen width and height used as the target.
            Camera.Size size = CameraUtils.getBestPreviewSize(params, rotation);

            if (!isRunning()) {
                return;
            }

            params.setPreviewSize(size.width, size.height);

            if (!isRunning()) {
                return;
            }

            params.setPreviewFormat(ImageFormat.NV21);

            if (!isRunning()) {
                return;
            }

            // The preview size is read back afterwards, so the buffer is sized from the parameters
            // as the camera now reports them.
            camera.setParameters(params);

            if (!isRunning()) {
                return;
            }

            Camera.Size previewSize = camera.getParameters().getPreviewSize();

            if (!isRunning()) {
                return;
            }

            // For a 640x480 NV21 preview at 12 bits per pixel this is (690 * 510 * 12) / 8 =
            // 527850 bytes, more than the 460800 bytes of one exact frame.
            int bufferSize = ((previewSize.width + 50) * (previewSize.height + 30) * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat())) / 8;
            byte[] buf = new byte[bufferSize];
            if (!isRunning()) {
                return;
            }
            // Only one buffer is queued; nothing here sets a preview callback or starts the
            // preview, which is left to the OpenCallback receiver.
            camera.addCallbackBuffer(buf);

            if (!isRunning()) {
                return;
            }

            ThreadUtils.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    if (openCallback != null) {
                        openCallback.onCameraOpened(camera, front);
                    }
                }
            });
        } else {
            // Reached when the open returned null without throwing; the caller gets a
            // NullPointerException through errorListener and a null camera.
            ThreadUtils.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(new NullPointerException("camera null in startCamera"));
                    }
                    if (openCallback != null) {
                        openCallback.onCameraOpened(null, front);
                    }
                }
            });


            if (strict) {
                throw new RuntimeException("Camera null");
            }
        }
    }

    /**
     * Repeats the rotation step of startCameraInternal with the same display and sensor arithmetic
     * and the same fallbacks, but opens no camera and changes no controller's rotation. For a
     * front camera mounted at 270 on a display at ROTATION_0, result is 270 and it returns
     * ROTATE270_FLIP.
     */
    public static CameraUtils.Rotation computeRotation(Context context, boolean fronttrue) {
        CameraUtils.Rotation rotation = DEFAULT_ROTATION;
        try {
            int display_rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            int rotDeg = 0;
            switch (display_rotation) {
                case Surface.ROTATION_0:
                    rotDeg = 0;
                    break;
                case Surface.ROTATION_90:
                    rotDeg = 90;
                    break;
                case Surface.ROTATION_180:
                    rotDeg = 180;
                    break;
                default:
                    rotDeg = 270;
                    break;
            }

            CameraManager cameraManager = new CameraManager(context);

            CameraInfo camInfo =
                    new CameraInfo();
            if (fronttrue) {
                Camera.getCameraInfo(cameraManager.getCameraIndex(CameraInfo.CAMERA_FACING_FRONT), camInfo);
            } else {
                Camera.getCameraInfo(cameraManager.getCameraIndex(CameraInfo.CAMERA_FACING_BACK), camInfo);
            }

            int result;
            int orientation = camInfo.orientation;
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (camInfo.orientation + rotDeg) % 360;
            } else {
                result = (rotDeg + (360 - camInfo.orientation)) % 360;
            }



            if (fronttrue) {
                switch (result) {
                    case 0:
                        rotation = Rotation.ROTATE0_FLIP;
                        break;
                    case 90:
                        rotation = Rotation.ROTATE90_FLIP;
                        break;
                    case 180:
                        rotation = Rotation.ROTATE180_FLIP;
                        break;
                    case 270:
                        rotation = Rotation.ROTATE270_FLIP;
                        break;
                    default:
                        rotation = Rotation.ROTATE270_FLIP;
                        break;
                }
            } else {
                switch (result) {
                    case 0:
                        rotation =  Rotation.ROTATE0_NOFLIP;
                        break;
                    case 90:
                        rotation =  Rotation.ROTATE90_NOFLIP;
                        break;
                    case 180:
                        rotation =  Rotation.ROTATE180_NOFLIP;
                        break;
                    case 270:
                        rotation =  Rotation.ROTATE270_NOFLIP;
                        break;
                    default:
                        rotation =  Rotation.ROTATE0_NOFLIP;
                        break;
                }
            }


        } catch (Exception ex) {
            if (fronttrue) {
                rotation = DEFAULT_ROTATION;
            } else {
                rotation = Rotation.ROTATE0_NOFLIP;
            }
        }

        return rotation;
    }



    /**
     * Takes the camera out of the shared field before touching it, so a second release finds null
     * and does nothing; preview is stopped and its callback cleared before the camera is released.
     */
    private void releaseCamera() {
        Camera prevCamera = swapCamera(null);

        if (prevCamera != null) {
            prevCamera.stopPreview();
            prevCamera.setPreviewCallback(null);
            prevCamera.release();
        }
    }

    /**
     * Same as stopAsync, so it returns before the camera is released.
     */
    public void stop() {
        stopAsync();
    }


    /**
     * Not synchronized; it returns what the latest start computed, which may not yet reflect an
     * open still running on the camera thread.
     */
    public Rotation getRotation() {
        return rotation;
    }


    /**
     * Opens the camera on a dedicated handler thread, creating the thread if needed.
     */
    private void startOnThread(Context context, boolean front, boolean strict, ErrorListener errorListener, Camera.ErrorCallback errorCallback, OpenCallback callback) {
        if (thread == null) {
            thread = new CameraThread();
        }
        // Locking on the thread object serializes posting here against the stop methods, which
        // lock the same object.
        synchronized (thread) {
            thread.postOpen(context, front, strict, errorListener, errorCallback, callback);
        }
    }

    /**
     * Release the camera started on the camera thread, but don't kill the thread.
     */
    public void stopAsync() {
        // Creates the thread even when no start happened, so a stop before any start still posts a
        // release that finds no camera.
        if (thread == null) {
            thread = new CameraThread();
        }
        synchronized (thread) {
            thread.postRelease();
        }
    }

    /**
     * Release the camera and wait for the release method to finish, blocking the calling thread.
     */
    public void stopBlocking() {
        // On the UI thread the release is posted to the camera thread instead of waiting on it.
        if (ThreadUtils.isOnUiThread()) {
            stopAsync();
        } else {
            // Off the UI thread the caller blocks until the camera thread has finished releasing.
            if (thread == null) {
                thread = new CameraThread();
            }
            synchronized (thread) {
                thread.postReleaseAndWait();
            }
        }
    }
}
