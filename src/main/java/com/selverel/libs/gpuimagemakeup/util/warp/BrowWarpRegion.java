/*
 * Builds two four-corner warp quads as flat x,y arrays, one around the leftEar quad and one around
 * the rightEar quad. Each quad's width comes from its edge length, and its height from the
 * distance between its center and an eye point. The corners are placed in a frame that
 * QuadGeometry.alignQuads derives from both quads. The value in rotProps[1] decides which side's
 * shift terms are assigned.
 */
package com.selverel.libs.gpuimagemakeup.util.warp;

import com.selverel.libs.gpuimagemakeup.util.QuadGeometry;
import com.selverel.libs.gpuimagemakeup.util.Vector2D;

public class BrowWarpRegion
{
    private static final String TAG = BrowWarpRegion.class.getSimpleName();

    /**
     * In both arrays the first two pairs use the more negative x offset and the last two the more
     * positive one, and each pair goes negative y offset then positive.
     */
    public float[] leftPoints = new float[8]; //4 x,y pairs
    public float[] rightPoints = new float[8]; //4 x,y pairs

    void computePoints(float[] rightEyes, float[] leftEar, float[] rightEar, float[] leftEye, float[] rightEye, float[] rotProps)
    {
        // New arrays are made on every call, so a reference taken before a call keeps the old
        // corners.
        leftPoints = new float[8];
        rightPoints = new float[8];

        // The fourth x,y pair of rightEyes is used only to size offsetV below.
        Vector2D noseBase = new Vector2D(rightEyes[6], rightEyes[7]);

        //measure widths of the left and right regions
        float wl = QuadGeometry.edgeLength(leftEar);
        float wr = QuadGeometry.edgeLength(rightEar);

        //centers of the quads and the reference eye points
        Vector2D rightEyePoint = new Vector2D(rightEye[2], rightEye[3]);
        Vector2D tr = QuadGeometry.quadCenter(rightEar);
        Vector2D leftEyePoint = new Vector2D(leftEye[2], leftEye[3]);
        Vector2D tl = QuadGeometry.quadCenter(leftEar);

        //vertical distance metrics
        float vDistL = tl.distance(leftEyePoint);
        // Each quad's y offsets are plus and minus this distance, so a quad is twice as tall as
        // its center-to-eye gap.
        float vDistR = tr.distance(rightEyePoint);

        Vector2D origin = new Vector2D();
        Vector2D xaxis = new Vector2D();
        Vector2D yaxis = new Vector2D();

        //frame aligned with the two quads
        QuadGeometry.alignQuads(leftEar, rightEar, origin, xaxis, yaxis);
        float vDistbase = origin.distance(noseBase);

        float middleZoneWidth = 0.1f * wl;
        float leftOuterShift = 0.0f;
        float leftInnerShift = 0.0f;
        float rightOuterShift = 0.0f;
        float rightInnerShift = 0.0f;
        float rightVShift = 0.0f;
        float leftVShift = 0.0f;
        // This is 3% of the distance from the aligned origin to noseBase, added to every corner's
        // y offset on both sides, so it moves both quads equally along yaxis.
        float offsetV = vDistbase * 0.03f;
        // Only one side's shift variables are assigned: the right side below -0.15 and the left
        // side above 0.15, each from how far rotProps[1] is past the threshold; between the
        // thresholds all shifts stay 0.
        if (rotProps[1] < -0.15f)
        {
            rightOuterShift = wr * 0.0f * (rotProps[1] + 0.15f);
            rightInnerShift = (rotProps[1] + 0.15f) * (wr * 0.0f);
            rightVShift = -wr * 0.0f * (0.15f + rotProps[1]);
        } else if (rotProps[1] > 0.15f)
        {
            leftOuterShift = wl * 0.0f * (rotProps[1] - 0.15f);
            leftInnerShift = (rotProps[1] - 0.15f) * (wl * 0.0f);
            leftVShift = wl * 0.0f * (rotProps[1] - 0.15f);
        }

        //right quad, around the right center
        float rxInner = -wr * 0.8f + rightInnerShift;
        float ryTop = 1.0f * vDistR + rightVShift + offsetV;
        Vector2D bzb = QuadGeometry.offsetPoint(new Vector2D(tr), xaxis, yaxis, rxInner, ryTop);
        Vector2D bwb = QuadGeometry.offsetPoint(new Vector2D(tr), xaxis, yaxis, 1.45f * wr + rightOuterShift, 1.0f * vDistR + rightVShift + offsetV);
        Vector2D byb = QuadGeometry.offsetPoint(new Vector2D(tr), xaxis, yaxis, rightOuterShift + 1.45f * wr, -1.0f * vDistR + rightVShift + offsetV);
        Vector2D bxb = QuadGeometry.offsetPoint(new Vector2D(tr), xaxis, yaxis, rightInnerShift + -wr * 0.8f, rightVShift + -1.0f * vDistR + offsetV);

        // The stored order is inner-low, inner-high, outer-low, outer-high.
        rightPoints[0] = bxb.x;
        rightPoints[1] = bxb.y;
        rightPoints[2] = bzb.x;
        rightPoints[3] = bzb.y;
        rightPoints[4] = byb.x;
        rightPoints[5] = byb.y;
        rightPoints[6] = bwb.x;
        rightPoints[7] = bwb.y;

        //left quad, around the left center
        Vector2D bz = QuadGeometry.offsetPoint(new Vector2D(tl), xaxis, yaxis, -1.45f * wl + leftOuterShift, 1.0f * vDistL + leftVShift + offsetV);
        Vector2D bw = QuadGeometry.offsetPoint(new Vector2D(tl), xaxis, yaxis, 0.8f * wl + leftInnerShift, 1.0f * vDistL + leftVShift + offsetV);
        Vector2D by = QuadGeometry.offsetPoint(new Vector2D(tl), xaxis, yaxis, 0.8f * wl + leftInnerShift, -1.0f * vDistL + leftVShift + offsetV);
        Vector2D bx = QuadGeometry.offsetPoint(new Vector2D(tl), xaxis, yaxis, -1.45f * wl + leftOuterShift, leftVShift + -1.0f * vDistL + offsetV);

        leftPoints[0] = bx.x;
        leftPoints[1] = bx.y;
        leftPoints[2] = bz.x;
        leftPoints[3] = bz.y;
        leftPoints[4] = by.x;
        leftPoints[5] = by.y;
        leftPoints[6] = bw.x;
        leftPoints[7] = bw.y;
    }
}
