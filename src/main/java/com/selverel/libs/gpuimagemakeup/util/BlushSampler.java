/*
 * Samples face colors from a bitmap into caller-supplied float arrays. sampleBlushColor averages
 * two eye-anchored boxes through native code, picks one side by yaw or brightness, and runs that
 * side through the instance's TemporalSmoother, so successive calls share its state.
 * sampleMaskedColor averages the pixels under a ring between two contours, drawn into a cached
 * alpha mask, and mixes the result with the color already in the output array.
 */
package com.selverel.libs.gpuimagemakeup.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selverel.geometry.Vector2D;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.gpuimagemakeup.util.nativelink.JNIEffects;

public class BlushSampler
{
    /**
     * One smoother per sampler, so each accepted sampleBlushColor call feeds the same instance.
     */
    public TemporalSmoother smoothing = new TemporalSmoother(0.15f, 3, 10);
    /**
     * Reallocated only when the input bitmap size changes.
     */
    private Bitmap maskBitmap = null;


    public void sampleBlushColor(Bitmap inputBitmap, float[] lesaugeFaceContour, float[] faceTransform, float[] color, Vector2D leftEye, Vector2D rightEye, float templeWidth, float cheekWidth)
    {
        float width = (templeWidth + cheekWidth) / 2;

        // faceTransform[1] is read as yaw and passed to Math.sin, so it is taken as radians.
        float yaw = faceTransform[1];

        // One box narrows by 1 - sin(yaw) and the other widens by 1 + sin(yaw): width 100 and yaw
        // 0.3 give boxes about 70 and 130 wide, both 100 tall.
        Rect rightRect = new Rect(
                (int) (rightEye.x - (width * (1 - Math.sin(yaw)) / 2)),
                (int) (rightEye.y - (width / 2)),
                (int) (rightEye.x + (width * (1 - Math.sin(yaw)) / 2)),
                (int) (rightEye.y + (width / 2)));

        Rect leftRect = new Rect(
                (int) (leftEye.x - (width * (1 + Math.sin(yaw)) / 2)),
                (int) (leftEye.y - (width / 2)),
                (int) (leftEye.x + (width * (1 + Math.sin(yaw)) / 2)),
                (int) (leftEye.y + (width / 2)));

        // Both boxes must be non-empty, with left and top at least 0 and right and bottom below
        // the bitmap size; otherwise color keeps its old value and the smoother is not fed.
        if (leftRect.width() > 0 && leftRect.height() > 0 &&
                rightRect.width() > 0 && rightRect.height() > 0 &&
                leftRect.left >= 0 && leftRect.right < inputBitmap.getWidth() &&
                leftRect.top >= 0 && leftRect.bottom < inputBitmap.getHeight() &&
                rightRect.left >= 0 && rightRect.right < inputBitmap.getWidth() &&
                rightRect.top >= 0 && rightRect.bottom < inputBitmap.getHeight())
        {
            int[] rightAv = new int[3];
            int[] leftAv = new int[3];

            int[] rightBox = new int[4];
            rightBox[0] = rightRect.left;
            rightBox[1] = rightRect.top;
            rightBox[2] = rightRect.right;
            rightBox[3] = rightRect.bottom;

            int[] leftBox = new int[4];
            leftBox[0] = leftRect.left;
            leftBox[1] = leftRect.top;
            leftBox[2] = leftRect.right;
            leftBox[3] = leftRect.bottom;

            JNIEffects.jniGetCropRGBAverage(inputBitmap, rightBox, rightAv);
            JNIEffects.jniGetCropRGBAverage(inputBitmap, leftBox, leftAv);

            // pick the side facing the camera, or the brighter one when facing forward
            int changeSite;

            // Yaw beyond ±0.2 decides the side outright; inside that band the box whose largest
            // channel is higher wins, and a tie goes to the right box.
            if (yaw < -0.2) changeSite = 0;
            else if (yaw > 0.2) changeSite = 1;
            else changeSite = Math.max(leftAv[0], Math.max(leftAv[1], leftAv[2])) > Math.max(rightAv[0], Math.max(rightAv[1], rightAv[2])) ? 1 : 0;

            if (changeSite != 0) {
                int[] c = smoothing.smooth(leftAv);
                color[0] = c[0];
                color[1] =c[1];
                color[2] =c[2];
            } else {
                int[] c = smoothing.smooth(rightAv);
                color[0] = c[0];
                color[1] = c[1];
                color[2] = c[2];
            }
        }
    }
    
    
    public void sampleMaskedColor(Bitmap inputBitmap, float[] outerContour, float[] innerContour, float[] color, float[] avMaskColor)
    {
        // Bounds come from the outer contour only and are truncated to ints for the native box.
        RectF bounds = GraphicsUtils.boundsOfPoints(outerContour);
        Rect rect = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    
        // Each contour is a flat x,y array with at least one point and is turned into a closed
        // polyline.
        Path outerPath = new Path();
        outerPath.rewind();
        outerPath.moveTo(outerContour[0], outerContour[1]);
        for(int i=2; i<outerContour.length; i+=2)
        {
            outerPath.lineTo(outerContour[i], outerContour[i+1]);
        }
        outerPath.lineTo(outerContour[0], outerContour[1]);
    
        Path innerPath = new Path();
        innerPath.rewind();
        innerPath.moveTo(innerContour[0], innerContour[1]);
        for(int i=2; i<innerContour.length; i+=2)
        {
            innerPath.lineTo(innerContour[i], innerContour[i+1]);
        }
        innerPath.lineTo(innerContour[0], innerContour[1]);
    
    
        if (maskBitmap == null || inputBitmap.getWidth() != maskBitmap.getWidth() || inputBitmap.getHeight() != maskBitmap.getHeight()) {
            maskBitmap = BitmapUtils.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        }

        Canvas maskCanvas = new Canvas();
        maskCanvas.setBitmap(maskBitmap);
        Paint bgp = new Paint();
        bgp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR wipes the previous call's ring from the reused mask before drawing.
        maskCanvas.drawPaint(bgp);

        Paint p = new Paint();
        p.setColor(0xffffffff);
        p.setStyle(Paint.Style.FILL);

        // Even-odd fill is what leaves the added inner polygon unfilled; under the default winding
        // rule an inner contour with the same direction would be filled too.
        outerPath.setFillType(Path.FillType.EVEN_ODD);
        innerPath.setFillType(Path.FillType.EVEN_ODD);
        outerPath.addPath(innerPath); // inner contour becomes a hole in the mask

        maskCanvas.drawPath(outerPath, p);
    
    
        // The mask is drawn even when the box is empty, but in that case neither output is
        // written.
        if(rect.width() > 0 && rect.height() > 0)
        {
            int[] colorAv = new int[4];
            int[] maskAvColor = new int[3];
            int[] box = new int[4];
            box[0] = rect.left;
            box[1] = rect.top;
            box[2] = rect.right;
            box[3] = rect.bottom;
        
            JNIEffects.jniGetRGBAverageWithMask(inputBitmap, maskBitmap, box, colorAv, maskAvColor);
        
            float av0propDef = 0.3f;
            // A red value of exactly 0 counts as no earlier sample and takes the new average
            // directly; otherwise a new 100 over an old 200 gives 100*0.7 + 200*0.3 = 130.
            if(color[0] == 0.0f)
            {
                color[0] = colorAv[0];
                color[1] = colorAv[1];
                color[2] = colorAv[2];
            }
            else
            {
                // blend the new sample with the previous color
                color[0] = colorAv[0]*(1-av0propDef) + color[0]*av0propDef;
                color[1] = colorAv[1]*(1-av0propDef) + color[1]*av0propDef;
                color[2] = colorAv[2]*(1-av0propDef) + color[2]*av0propDef;
            }
            // Only the first three slots of either native array are read.
            avMaskColor[0] = maskAvColor[0];
            avMaskColor[1] = maskAvColor[1];
            avMaskColor[2] = maskAvColor[2];
        }
    }
}
