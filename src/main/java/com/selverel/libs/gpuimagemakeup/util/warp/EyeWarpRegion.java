/*
 * Computes four tilted warp quads, two per method. computeRegionA fills regionA around the leftEar
 * quad center and regionB around the rightEar center. computeRegionB fills regionC and regionD the
 * same way with larger offsets. Both methods rebuild the same frame: unit axes rotated by rot[2],
 * a width per quad from its edge length, and a height scale vDist from the midpoint of the two
 * quads' bounding boxes to eyes[6..7].
 */
package com.selverel.libs.gpuimagemakeup.util.warp;

import android.graphics.RectF;

import com.selverel.libs.gpuimagemakeup.util.GraphicsUtils;
import com.selverel.libs.gpuimagemakeup.util.QuadGeometry;
import com.selverel.libs.gpuimagemakeup.util.Vector2D;

public class EyeWarpRegion
{
    /**
     * Each array holds four x,y pairs: first the two corners at the positive x offset (lower, then
     * upper y), then the two at the negative x offset in the same y order. The arrays are filled
     * in place, so references kept by callers see each new result.
     */
    public float[] regionA = new float[8];
    public float[] regionB = new float[8];
    public float[] regionC = new float[8];
    public float[] regionD = new float[8];

    /**
     * This is a narrow band whose y offsets run from +0.05*vDist down to -0.5*vDist. Example with
     * wl = 40 and vDist = 60: the left quad's x offsets are 1.05*wl = 42 and -0.95*wl = -38, and
     * its y offsets are 3 and -30.
     */
    void computeRegionA(float[] eyes, float[] leftEar, float[] rightEar, float[] rot)
    {
        RectF leftEarBounds = GraphicsUtils.boundsOfPoints(leftEar);
        RectF rightEarBounds = GraphicsUtils.boundsOfPoints(rightEar);
        Vector2D noseBase = new Vector2D(eyes[6], eyes[7]);

        //measure widths of the left and right regions
        float wl = QuadGeometry.edgeLength(leftEar);
        float wr = QuadGeometry.edgeLength(rightEar);

        //centers of the left and right quads
        Vector2D rightCenter = QuadGeometry.quadCenter(rightEar);
        Vector2D leftCenter = QuadGeometry.quadCenter(leftEar);

        //midpoint of the two quads' bounding boxes
        Vector2D noseTip = new Vector2D((leftEarBounds.centerX() + rightEarBounds.centerX()) / 2.0f, (leftEarBounds.centerY() + rightEarBounds.centerY()) / 2.0f);

        Vector2D bl = new Vector2D();
        Vector2D br = new Vector2D();

        float offsetAngle = rot[2];

        // The two axes are perpendicular and of unit length for any angle, and abs keeps the
        // cosine parts positive. At 0 they are (1,0) and (0,1); at 0.1 they are about (0.995,
        // 0.0998) and (-0.0998, 0.995).
        Vector2D xaxis = new Vector2D((float) Math.abs(Math.cos(offsetAngle)), (float) Math.sin(offsetAngle));
        Vector2D yaxis = new Vector2D((float) Math.sin(-offsetAngle), (float) Math.abs(Math.cos(offsetAngle)));
        float vDist = noseTip.distance(noseBase);

        // Only the left quad gets this 5% of wl push toward +x; the right quad uses no offsetX.
        float offsetX = wl * 0.05f;


        float mWarpMargin = 0.05f;

        Vector2D tl = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.0f * wl, vDist * (mWarpMargin));
        Vector2D tr = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.0f * -wl, vDist * (mWarpMargin));
        bl = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.0f * -wl, vDist * -0.5f);
        br = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.0f * wl, vDist * -0.5f);

        // The corners are stored as br, tl, bl, tr, so both positive-x corners come first.
        regionA[0] = br.x;
        regionA[1] = br.y;
        regionA[2] = tl.x;
        regionA[3] = tl.y;

        regionA[4] = bl.x;
        regionA[5] = bl.y;
        regionA[6] = tr.x;
        regionA[7] = tr.y;

        tl = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.0f * wr, vDist * (mWarpMargin));
        tr = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.0f * -wr, vDist * (mWarpMargin));
        bl = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.0f * -wr, vDist * -0.5f);
        br = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.0f * wr, vDist * -0.5f);

        regionB[0] = br.x;
        regionB[1] = br.y;
        regionB[2] = tl.x;
        regionB[3] = tl.y;

        regionB[4] = bl.x;
        regionB[5] = bl.y;
        regionB[6] = tr.x;
        regionB[7] = tr.y;
    }

    /**
     * The quads are taller and uneven in width: y runs from +0.55*vDist to -1.0*vDist. With wl =
     * 40, the left x offsets are 0.05*40 + 1.5*40 = 62 and 2 - 52 = -50.
     */
    void computeRegionB(float[] eyes, float[] leftEar, float[] rightEar, float[] rot)
    {
        RectF leftEarBounds = GraphicsUtils.boundsOfPoints(leftEar);
        RectF rightEarBounds = GraphicsUtils.boundsOfPoints(rightEar);
        Vector2D noseBase = new Vector2D(eyes[6], eyes[7]);

        //measure widths of the left and right regions
        float wl = QuadGeometry.edgeLength(leftEar);
        float wr = QuadGeometry.edgeLength(rightEar);

        //centers of the left and right quads
        Vector2D rightCenter = QuadGeometry.quadCenter(rightEar);
        Vector2D leftCenter = QuadGeometry.quadCenter(leftEar);

        //midpoint of the two quads' bounding boxes
        Vector2D noseTip = new Vector2D((leftEarBounds.centerX() + rightEarBounds.centerX()) / 2.0f, (leftEarBounds.centerY() + rightEarBounds.centerY()) / 2.0f);

        Vector2D bl = new Vector2D();
        Vector2D br = new Vector2D();

        float offsetAngle = rot[2];

        Vector2D xaxis = new Vector2D((float) Math.abs(Math.cos(offsetAngle)), (float) Math.sin(offsetAngle));
        Vector2D yaxis = new Vector2D((float) Math.sin(-offsetAngle), (float) Math.abs(Math.cos(offsetAngle)));
        float vDist = noseTip.distance(noseBase);

        float offsetX = wl * 0.05f;


        float mWarpMargin = 0.55f;

        Vector2D tl = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.5f * wl, vDist * (mWarpMargin));
        Vector2D tr = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.3f * -wl, vDist * (mWarpMargin));
        bl = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.3f * -wl, vDist * -1.0f);
        br = QuadGeometry.offsetPoint(new Vector2D(leftCenter), xaxis, yaxis, offsetX + 1.5f * wl, vDist * -1.0f);

        regionC[0] = br.x;
        regionC[1] = br.y;
        regionC[2] = tl.x;
        regionC[3] = tl.y;

        regionC[4] = bl.x;
        regionC[5] = bl.y;
        regionC[6] = tr.x;
        regionC[7] = tr.y;

        // The right quad mirrors the widths: 1.3*wr on the positive side and 1.5*wr on the
        // negative side, with no offsetX.
        tl = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.3f * wr, vDist * (mWarpMargin));
        tr = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.5f * -wr, vDist * (mWarpMargin));
        bl = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.5f * -wr, vDist * -1.0f);
        br = QuadGeometry.offsetPoint(new Vector2D(rightCenter), xaxis, yaxis, 1.3f * wr, vDist * -1.0f);

        regionD[0] = br.x;
        regionD[1] = br.y;
        regionD[2] = tl.x;
        regionD[3] = tl.y;

        regionD[4] = bl.x;
        regionD[5] = bl.y;
        regionD[6] = tr.x;
        regionD[7] = tr.y;
    }
}
