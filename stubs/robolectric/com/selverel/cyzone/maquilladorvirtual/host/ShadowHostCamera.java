package com.selverel.cyzone.maquilladorvirtual.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the device's cameras: a back camera (id 0, mounted at 90 degrees) and a front one
 * (id 1, at 270) unless a test adds others, on Robolectric's ShadowCamera. While a preview runs,
 * it hands NV21 frames of the preview size to the preview callback on the main looper, one now
 * and one every FRAME_MILLIS after. The frames show the picture the system property
 * "camera.picture" names (a PNG or JPEG file; by default the resource /host/camera.png), scaled to
 * fill the frame and turned as the camera's mounting turns it.
 */
@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera
{
    static final long FRAME_MILLIS = 66;
    private static final Map<String, byte[]> frames = new HashMap<>();

    @RealObject
    private Camera camera;
    private int cameraId;
    private boolean feeding;

    @Implementation
    protected static Camera open(int cameraId)
    {
        addDefaultCameras();
        Camera camera = ShadowCamera.open(cameraId);
        ((ShadowHostCamera) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras()
    {
        addDefaultCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo)
    {
        addDefaultCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    private static void addDefaultCameras()
    {
        // The two default cameras are added only while none exists, so cameras a test adds first
        // replace them; a real device reports its own cameras.
        if (ShadowCamera.getNumberOfCameras() == 0)
        {
            addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
            addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        }
    }

    private static Camera.CameraInfo info(int facing, int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    @Override
    protected void startPreview()
    {
        super.startPreview();
        if (!feeding)
        {
            feeding = true;
            // Frames always arrive on the main looper; the real Camera calls back on the looper of
            // the thread that opened it, and uses the main looper only when that thread has none.
            new Handler(Looper.getMainLooper()).post(this::deliverFrame);
        }
    }

    private void deliverFrame()
    {
        if (!isPreviewing() || isReleased())
        {
            feeding = false;
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        // The frame is always NV21 at the preview size, whatever preview format the parameters
        // name, whereas the real camera delivers the format set with setPreviewFormat.
        invokePreviewCallback(frame(size.width, size.height, info.orientation).clone());
        new Handler(Looper.getMainLooper()).postDelayed(this::deliverFrame, FRAME_MILLIS);
    }

    /** The picture as the sensor sees it: turned counter-clockwise by the camera's mounting. */
    static synchronized byte[] frame(int width, int height, int orientation)
    {
        String key = width + "x" + height + "@" + orientation + " " + System.getProperty("camera.picture");
        byte[] nv21 = frames.get(key);
        if (nv21 == null)
        {
            boolean turned = orientation % 180 != 0;
            int uprightWidth = turned ? height : width;
            int uprightHeight = turned ? width : height;
            byte[] upright = picture(uprightWidth, uprightHeight);
            byte[] sensor = new byte[width * height * 3];
            ShadowRawImageConverter.orient(uprightWidth, uprightHeight, upright, sensor, orientation / 90 * 2, turned, 3);
            nv21 = rgbToNv21(width, height, sensor);
            frames.put(key, nv21);
        }
        return nv21;
    }

    /** RGB bytes of the picture, scaled to fill width x height and cropped to it. */
    static byte[] picture(int width, int height)
    {
        BufferedImage image;
        String path = System.getProperty("camera.picture");
        try (InputStream in = path != null ? null : ShadowHostCamera.class.getResourceAsStream("/host/camera.png"))
        {
            image = path != null ? ImageIO.read(new File(path)) : ImageIO.read(in);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("camera picture " + path, e);
        }
        float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
        float left = (image.getWidth() - width / scale) / 2;
        float top = (image.getHeight() - height / scale) / 2;
        byte[] rgb = new byte[width * height * 3];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int pixel = image.getRGB((int) (left + (x + 0.5f) / scale), (int) (top + (y + 0.5f) / scale));
                int i = (y * width + x) * 3;
                rgb[i] = (byte) (pixel >> 16);
                rgb[i + 1] = (byte) (pixel >> 8);
                rgb[i + 2] = (byte) pixel;
            }
        }
        return rgb;
    }

    static byte[] rgbToNv21(int width, int height, byte[] rgb)
    {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int i = (y * width + x) * 3;
                int r = rgb[i] & 0xFF, g = rgb[i + 1] & 0xFF, b = rgb[i + 2] & 0xFF;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0)
                {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
