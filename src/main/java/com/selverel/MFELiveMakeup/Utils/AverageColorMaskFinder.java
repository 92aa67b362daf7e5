/*
 * Estimates a cheek colour and a lip colour from a frame, using interleaved x,y face landmarks.
 * For the cheek, two square patches around two landmarks are sized from the average eye width and
 * skewed by head yaw. Each patch is averaged natively, and one is picked by yaw or by its
 * brightest channel. The pick is smoothed through the shared `LPF` state. For the lips, the outer
 * mouth polygon minus the inner one is drawn into a reused alpha mask, and the masked pixels are
 * averaged. Both methods write RGB into the caller's `displayColour` array.
 */
package com.selverel.MFELiveMakeup.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selverel.MFELiveMakeup.Utils.nativelink.JNIEffects;
import com.selverel.geometry.Vector2D;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.HeadPose;

public class AverageColorMaskFinder {
    /**
     * Filter state persists across `findAverageCheekColour` calls, so each result depends on the
     * preceding frames.
     */
    public LowPassFilter LPF = new LowPassFilter(.15f, 3, 10);

    public AverageColorMaskFinder() {
    }

    /**
     * Lip mask kept between calls and reallocated only when the frame size changes.
     */
    private Bitmap mTmpMaskFull = null;

    /**
     * `displayColour` needs at least three entries, and it is left untouched when either patch
     * falls outside the image.
     */
    public void findAverageCheekColour(Bitmap img, float landmarks[], HeadPose headpose, float[] displayColour) {
        float leftEye[] = VPointsHelper.getEyePoints(landmarks, true);
        float rightEye[] = VPointsHelper.getEyePoints(landmarks, false);

        float leftEyeMeasuredWidth = VPointsHelper.getTrueEyeWidth(leftEye);
        float rightEyeMeasuredWidth = VPointsHelper.getTrueEyeWidth(rightEye);

        // The average eye width sets both the side of each patch and its base width.
        float averageEyeWidth = (leftEyeMeasuredWidth + rightEyeMeasuredWidth )/2;
        // The head's yaw widens one patch while narrowing the other through sin(yaw).
        float yaw = headpose.yaw();

        // Landmarks are x,y pairs, so 84/85 and 80/81 are the coordinates of two single points.
        Vector2D lpoint = new Vector2D(landmarks[84], landmarks[85]);
        Vector2D rpoint = new Vector2D(landmarks[80], landmarks[81]);
        // Worked example: eye width 40 and yaw 0.5 give sin≈0.479. This patch is then
        // 40*0.521≈20.8 wide, the other 40*1.479≈59.2 wide, and both are 40 tall. The int casts
        // truncate toward zero.
        Rect roi = new Rect((int)(lpoint.x - averageEyeWidth*(1-Math.sin(yaw))/2), (int)(lpoint.y - averageEyeWidth/2), (int)(lpoint.x + averageEyeWidth*(1-Math.sin(yaw))/2), (int)(lpoint.y + averageEyeWidth/2));
        Rect roi2 = new Rect((int)(rpoint.x - averageEyeWidth*(1+Math.sin(yaw))/2), (int)(rpoint.y - averageEyeWidth/2), (int)(rpoint.x + averageEyeWidth*(1+Math.sin(yaw))/2), (int)(rpoint.y + averageEyeWidth/2));

        // Rejects empty patches and any edge outside the image, where right and bottom must be
        // strictly less than the image size.
        if (roi.width() <= 0 || roi.height() <= 0 || roi2.width() <= 0 || roi2.height() <= 0 ||
                roi.left < 0 || roi.right >= img.getWidth() || roi.top < 0 || roi.bottom >= img.getHeight() ||
                roi2.left < 0 || roi2.right >= img.getWidth() || roi2.top < 0 || roi2.bottom >= img.getHeight()) {
            return;
        }

        // Buffers receive the native crop averages, one int per channel.
        int[] reusableColorLeft = new int[3];
        int[] reusableColorRight = new int[3];

        // Window layout is left, top, right, bottom, reused for both native calls.
        int windows[] = new int[4];
        windows[0] = roi2.left;
        windows[1] = roi2.top;
        windows[2] = roi2.right;
        windows[3] = roi2.bottom;
        JNIEffects.jniGetCropRGBAverage(img, windows, reusableColorRight);
        windows[0] = roi.left;
        windows[1] = roi.top;
        windows[2] = roi.right;
        windows[3] = roi.bottom;

        JNIEffects.jniGetCropRGBAverage(img, windows, reusableColorLeft);
        int chR = 0;
        // Yaw below -0.2 picks the left patch (`roi`) and above 0.2 picks the right patch
        // (`roi2`). In between, the patch whose brightest channel is larger wins, e.g. right max
        // 180 vs left max 170 picks right, and ties pick left.
        if (yaw < -.2) {
            chR = 0;
        } else if (yaw > .2) {
            chR = 1;
        } else if (Math.max(reusableColorRight[0], Math.max(reusableColorRight[1], reusableColorRight[2])) > Math.max(reusableColorLeft[0], Math.max(reusableColorLeft[1], reusableColorLeft[2]))){
            chR = 1;
        } else {
            chR = 0;
        }
        if (chR == 1) {
            // Only the chosen patch is fed to the filter, so a side switch mixes values from both
            // patches into the smoothed output.
            reusableColorRight = LPF.getNewValue(reusableColorRight);
            displayColour[0] = reusableColorRight[0];
            displayColour[1] = reusableColorRight[1];
            displayColour[2] = reusableColorRight[2];
        } else {
            reusableColorLeft = LPF.getNewValue(reusableColorLeft);
            displayColour[0] = reusableColorLeft[0];
            displayColour[1] = reusableColorLeft[1];
            displayColour[2] = reusableColorLeft[2];
        }
        return;
    }

    /**
     * A zero in `displayColour[0]` is treated as having no previous lip colour.
     */
    public void findAverageLipValue(Bitmap img, float landmarks[], float[] displayColour) {
        float[] outerLipsPoints = VPointsHelper.getOuterMouthPoints(landmarks);
        float[] innerLipsPoints = VPointsHelper.getInnerMouthPoints(landmarks);

        // Truncating the float box to ints limits the region the native call scans.
        RectF boundingBox = GeneralUtility.getBoundingBoxImproved(outerLipsPoints);
        Rect bbox = new Rect((int)boundingBox.left, (int)boundingBox.top, (int)boundingBox.right, (int)boundingBox.bottom);

        Path pathUpper = new Path();
        pathUpper.rewind();

        // Traces the interleaved points as a polygon closed back to its first point, which assumes
        // an even-length array.
        pathUpper.moveTo(outerLipsPoints[0], outerLipsPoints[1]);
        for (int i = 2; i < outerLipsPoints.length; i += 2) {
            pathUpper.lineTo(outerLipsPoints[i], outerLipsPoints[i + 1]);
        }
        pathUpper.lineTo(outerLipsPoints[0], outerLipsPoints[1]);

        Path pathUpper2 = new Path();
        pathUpper2.rewind();

        pathUpper2.moveTo(innerLipsPoints[0], innerLipsPoints[1]);
        for (int i = 2; i < innerLipsPoints.length; i += 2) {
            pathUpper2.lineTo(innerLipsPoints[i], innerLipsPoints[i + 1]);
        }
        pathUpper2.lineTo(innerLipsPoints[0], innerLipsPoints[1]);

        // Reallocates only when there is no mask yet or its size differs from the frame.
        if (mTmpMaskFull == null || img.getWidth() != mTmpMaskFull.getWidth() || img.getHeight() != mTmpMaskFull.getHeight()) {
            // Make a full image
            mTmpMaskFull = BitmapUtils.createBitmap( img.getWidth(), img.getHeight(), Bitmap.Config.ALPHA_8);
        }
        Canvas tmpCanvas = new Canvas();
        // from that make a mask
        tmpCanvas.setBitmap(mTmpMaskFull);
        // clear the mask to transparent
        Paint removeBlackPaint = new Paint();
        removeBlackPaint.setColor(Color.BLACK);
        // CLEAR mode zeroes the whole reused mask, so the previous frame's lip shape cannot leak
        // into this average.
        removeBlackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        tmpCanvas.drawPaint(removeBlackPaint);

        Paint removeWhitePaint = new Paint();
        removeWhitePaint.setColor(Color.WHITE);
        removeWhitePaint.setStyle(Paint.Style.FILL);

        // even-odd filling leaves the inner mouth out of the lip mask
        pathUpper.setFillType(Path.FillType.EVEN_ODD);
        pathUpper2.setFillType(Path.FillType.EVEN_ODD);

        pathUpper.addPath(pathUpper2);
        tmpCanvas.drawPath(pathUpper,removeWhitePaint);
        // With an empty box no averaging happens and `displayColour` is left as it was.
        if (bbox.width() > 0 && bbox.height() > 0) {
            // Four slots are passed, but only the first three are read.
            int [] reusableColor = new int [4];
            int windows[] = new int[4];
            windows[0] = bbox.left;
            windows[1] = bbox.top;
            windows[2] = bbox.right;
            windows[3] = bbox.bottom;

            JNIEffects.jniGetRGBAverageWithMask(img, mTmpMaskFull ,windows, reusableColor);
            if (displayColour[0] == 0) {
                displayColour[0] = reusableColor[0];
                displayColour[1] = reusableColor[1];
                displayColour[2] = reusableColor[2];
            } else {
                // Blends 70% of the new sample with 30% of the old, e.g. new 200 and old 100 give
                // 170.
                displayColour[0] = reusableColor[0] * .7f + displayColour[0] * .3f;
                displayColour[1] = reusableColor[1] * .7f + displayColour[1] * .3f;
                displayColour[2] = reusableColor[2] * .7f + displayColour[2] * .3f;
            }
        }
    }
}
