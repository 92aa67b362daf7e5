/*
 * Static helpers that map between camera frames and upright images: choosing a preview size,
 * converting NV21 data to a Bitmap, and building android.graphics.Matrix transforms that rotate
 * and mirror bitmaps, point arrays and face rectangles according to a Rotation value.
 * createRotationMatrix and createInverseRotationMatrix do the geometry; rotateBitmap and the point
 * helpers pick one of them and apply it. limitPreviewSize is shared static state set through
 * CameraController and read by getBestPreviewSize.
 */
package com.selverel.libs.livefacetracking.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CameraUtils {
    static final String TAG = CameraUtils.class.getSimpleName();



    /**
     * Package-wide switch, true by default, that caps the preview target at 640x480 in
     * getBestPreviewSize.
     */
    static boolean limitPreviewSize = true;

    /**
     * Swaps width and height for transposed rotations, so a 640x480 source with ROTATE270_FLIP
     * gets a 480x640 dst. A dst passed in is drawn into as is, so it needs the rotated size; the
     * canvas is cleared to transparent first so old pixels of a reused dst do not show through.
     */
    public static Bitmap rotateBitmap(Bitmap src, Bitmap dst, Rotation rotation, boolean forward) {
        final int src_w;
        final int src_h;
        src_w = src.getWidth();
        src_h = src.getHeight();

        int dst_w = src_w;
        int dst_h = src_h;
        if (rotation.isTransposed()) {
            dst_w = src_h;
            dst_h = src_w;
        }

        if (dst == null) {
            dst = BitmapUtils.createBitmap(dst_w, dst_h, src.getConfig());
        }
        Log.d(TAG, "rotate " + dst_w + " " + dst_h + " " + dst.getConfig());
        Matrix rot_matrix;
        if (forward) {
            rot_matrix = createRotationMatrix(rotation, (float) src.getWidth() / 2.f, (float) src.getHeight() / 2.f);
        } else {
            rot_matrix = createInverseRotationMatrix(rotation, (float) src.getWidth() / 2.f, (float) src.getHeight() / 2.f);
        }
        Canvas canvas = new Canvas(dst);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(src, rot_matrix, null);
        return dst;
    }

    /**
     * Goes through a JPEG round trip at quality 50, so the result is lossy; data must hold a full
     * NV21 frame of width by height.
     */
    public static Bitmap yuvToBitmap(byte[] data, int width, int height) {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, baos);
        byte[] bytes = baos.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scores each supported size by relative aspect-ratio error plus relative width and height
     * errors and keeps the lowest; only sizes with both sides multiples of 4 qualify, and on a tie
     * the earlier size in the list wins. With a 640x480 target, 640x480 scores 0, 320x240 scores 0
     * + 0.5 + 0.5 = 1.0, and 1280x720 scores about 0.333 + 1.0 + 0.5 = 1.833.
     */
    public static Camera.Size getBestPreviewSize(Camera.Parameters params, Rotation rotation) {
        final int divide = 1;
        int desiredWidth;
        int desiredHeight;



        // A transposed rotation turns frames by 90 or 270 degrees, so the target uses the screen
        // dimensions swapped.
        if (rotation.isTransposed()) {
            desiredWidth = DeviceInfo.getScreenHeightPx() / divide;
            desiredHeight = DeviceInfo.getScreenWidthPx() / divide;
        } else {
            desiredWidth = DeviceInfo.getScreenWidthPx() / divide;
            desiredHeight = DeviceInfo.getScreenHeightPx() / divide;
        }

        // Each side is capped separately: a 1080x1920 target becomes 640x480, while a 480x320
        // target stays unchanged.
        if (limitPreviewSize) {
            desiredWidth = Math.min(640, desiredWidth);
            desiredHeight = Math.min(480, desiredHeight);
        }

        List<Camera.Size> supported = params.getSupportedPreviewSizes();

        double desired_ratio = (double) desiredWidth / desiredHeight;
        double best_score = Double.MAX_VALUE;
        Camera.Size best_size = null;
        for (Camera.Size size : supported) {
            double size_ratio = (double) size.width / size.height;
            double ratio_error = Math.abs(size_ratio - desired_ratio) / desired_ratio;
            double width_error = Math.abs((double) (size.width - desiredWidth) / desiredWidth);
            double height_error = Math.abs((double) (size.height - desiredHeight) / desiredHeight);
            double size_score = ratio_error + width_error + height_error;
            Log.d(TAG, "Target " + desiredWidth + " " + desiredHeight + " Size " + size.width + " " + size.height + " score " + size_score);
            if ((size.width % 4 == 0 && size.height % 4 == 0) && size_score < best_score) {
                best_score = size_score;
                best_size = size;
            }
        }
        Log.d(TAG, "BEST! " + desiredWidth + " " + desiredHeight + " Size " + best_size.width + " " + best_size.height + " score " + best_score);
        return best_size;
    }


    /**
     * Maps points of the unrotated image into the rotated one. Operations are post-concatenated,
     * so they apply in order: center to origin, rotate, mirror x, then move to the new center,
     * swapped for 90 and 270. With ROTATE90_NOFLIP and center (320, 240), (0, 0) goes to (-320,
     * -240), then (240, -320), then (480, 0) in the 480x640 result. ROTATE0_NOFLIP has no case and
     * yields a translation that cancels out.
     */
    public static Matrix createRotationMatrix(Rotation rotation, float center_x, float center_y) {
        // input points are in (x, y) in the unrotated image

        // 1. translate center origin to coordinate center
        // 2. apply rotation in current coordinate
        // 3. transpose rotated coordinate into the center of new image

        boolean transposed = false;
        Matrix matrix = new Matrix();
        matrix.postTranslate(-center_x, -center_y);
        switch (rotation) {
            case ROTATE0_FLIP:
                matrix.postScale(-1, 1);
                break;
            case ROTATE90_NOFLIP:
                matrix.postRotate(90);
                transposed = true;
                break;
            case ROTATE90_FLIP:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                transposed = true;
                break;
            case ROTATE180_NOFLIP:
                matrix.postRotate(180);
                break;
            case ROTATE180_FLIP:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ROTATE270_NOFLIP:
                matrix.postRotate(-90);
                transposed = true;
                break;
            case ROTATE270_FLIP:
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                transposed = true;
                break;
        }


        if (transposed) {
            matrix.postTranslate(center_y, center_x);
        } else {
            matrix.postTranslate(center_x, center_y);
        }

        return matrix;
    }

    /**
     * Undoes createRotationMatrix, so center_x and center_y are the center of the rotated image.
     * Each case mirrors first and rotates by the opposite angle second, the reverse of the forward
     * order. With ROTATE90_NOFLIP and center (240, 320), (480, 0) goes to (240, -320), then (-320,
     * -240), then back to (0, 0).
     */
    public static Matrix createInverseRotationMatrix(Rotation rotation, float center_x, float center_y) {
        // now output points are in (x_, y_) in the rotated image

        // 1. undo translation, reorient rotated image center to coordinate center
        // 2. apply inverse rotation to match original image
        // 3. transpose back into the center of the original image center

        boolean transposed = false;
        Matrix matrix = new Matrix();
        matrix.postTranslate(-center_x, -center_y);
        switch (rotation) {
            case ROTATE0_FLIP:
                matrix.postScale(-1, 1);
                break;
            case ROTATE90_NOFLIP:
                matrix.postRotate(-90);
                transposed = true;
                break;
            case ROTATE90_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(-90);
                transposed = true;
                break;
            case ROTATE180_NOFLIP:
                matrix.postRotate(180);
                break;
            case ROTATE180_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(180);
                break;
            case ROTATE270_NOFLIP:
                matrix.postRotate(90);
                transposed = true;
                break;
            case ROTATE270_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(90);
                transposed = true;
                break;
        }

        if (transposed) {
            matrix.postTranslate(center_y, center_x);
        } else {
            matrix.postTranslate(center_x, center_y);
        }

        return matrix;
    }


    /**
     * src and dst hold x, y pairs; the matrix is rebuilt on every call.
     */
    public static void rotatePoints(float [] src, float [] dst, Rotation rotation, float center_x, float center_y) {
        Matrix rot_matrix = createRotationMatrix(rotation, center_x, center_y);
        rot_matrix.mapPoints(dst, src);
    }

    public static void rotatePointsInverse(float [] src, float [] dst, Rotation rotation, float center_x, float center_y) {
        Matrix rot_matrix = createInverseRotationMatrix(rotation, center_x, center_y);
        rot_matrix.mapPoints(dst, src);
    }

    /**
     * 40 floats are 20 points; normalizeRect afterwards reorders only the first four values, so
     * the first two points are treated as opposite rectangle corners.
     */
    public static void rotateFacePoints(float [] src, float [] dst, Rotation rotation, float center_x, float center_y, boolean forward) {
        Preconditions.checkArgument(src.length == 40 && dst.length == 40, "Face points data are assumed to be array of 40 elements.");
        if (forward) {
            rotatePoints(src, dst, rotation, center_x, center_y);
        } else {
            rotatePointsInverse(src, dst, rotation, center_x, center_y);
        }
        normalizeRect(dst);
    }

    /**
     * Rotation can swap which corner is top-left, so normalizeRect restores left, top, right,
     * bottom order.
     */
    public static void rotateRectPoints(float [] src, float [] dst, Rotation rotation, float center_x, float center_y, boolean forward) {
        Preconditions.checkArgument(src.length == 4 && dst.length == 4, "Face coordinates are assumed to be array of 4 elements.");
        if (forward) {
            rotatePoints(src, dst, rotation, center_x, center_y);
        } else {
            rotatePointsInverse(src, dst, rotation, center_x, center_y);
        }
        normalizeRect(dst);
    }

    /**
     * [300, 10, 200, 60] becomes [200, 10, 300, 60]; values past index 3 are left untouched.
     */
    public static void normalizeRect(float [] coords) {
        Preconditions.checkArgument(coords.length >= 4, "Rect coordinates must contain at least 4 elements.");
        final float left = Math.min(coords[0], coords[2]);
        final float top = Math.min(coords[1], coords[3]);
        final float right = Math.max(coords[0], coords[2]);
        final float bottom = Math.max(coords[1], coords[3]);
        coords[0] = left;
        coords[1] = top;
        coords[2] = right;
        coords[3] = bottom;
    }

    /**
     * The first constructor value counts 0 to 7 in declaration order and is what getRotation
     * returns; the second is true for the 90 and 270 variants, where width and height swap, and is
     * what isTransposed returns.
     */
    public enum Rotation {
        ROTATE0_NOFLIP(0, false),
        ROTATE0_FLIP(1, false),
        ROTATE90_NOFLIP(2, true),
        ROTATE90_FLIP(3, true),
        ROTATE180_NOFLIP(4, false),
        ROTATE180_FLIP(5, false),
        ROTATE270_NOFLIP(6, true),
        ROTATE270_FLIP(7, true);

        private final int degrees;
        private final boolean flipped;

        Rotation(int degrees, boolean flipped) {
            this.degrees = degrees;
            this.flipped = flipped;
        }

        public int getRotation() {
            return degrees;
        }

        public boolean isTransposed() {
            return flipped;
        }
    }
}
