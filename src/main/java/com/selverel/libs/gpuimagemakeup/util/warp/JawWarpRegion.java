/*
 * Places two jaw warp quads, one anchored at eyes[12..13] and one at eyes[0..1], in the frame
 * QuadGeometry.alignQuads derives from the two ear quads. Heights come from each anchor's distance
 * to a midpoint of an ear quad and from faceVDist. Widths come from face-to-eye spans taken along
 * xAxis and stretched by a rotation factor. Per-side scales and ready flags are then updated from
 * rotProps[1], and the flags keep their value between calls inside a band.
 */
package com.selverel.libs.gpuimagemakeup.util.warp;

import com.selverel.libs.gpuimagemakeup.util.GraphicsUtils;
import com.selverel.libs.gpuimagemakeup.util.QuadGeometry;
import com.selverel.libs.gpuimagemakeup.util.Vector2D;

public class JawWarpRegion
{

    public float[] rightPoints = new float[8]; //4 x,y pairs
    public float[] leftPoints = new float[8]; //4 x,y pairs

    /**
     * baseOffset and shift are set to 0 on every call.
     */
    public float baseOffset;
    /**
     * Each scale is 1 unless rotProps[1] passes ±0.3; the side chosen by the sign then becomes
     * 5*|rotProps[1]| + 0.15.
     */
    public float rightScale;
    public float leftScale;
    public float shift;
    /**
     * Both flags are false until the first call sets them. rightReady follows leftScale and
     * leftReady follows rightScale.
     */
    public boolean leftReady;
    public boolean rightReady;

    void computeWarpPoints(float[] eyes, float[] leftEar, float[] rightEar, float[] face, float[] rotProps)
    {
        // New arrays are made on every call, so a reference kept from before a call holds the old
        // corners.
        rightPoints = new float[8];
        leftPoints = new float[8];

        GraphicsUtils.boundsOfPoints(leftEar);
        GraphicsUtils.boundsOfPoints(rightEar);
        Vector2D noseBase = new Vector2D(eyes[6], eyes[7]);

        Vector2D origin = new Vector2D();
        Vector2D xAxis = new Vector2D();
        Vector2D yAxis = new Vector2D();
        QuadGeometry.alignQuads(leftEar, rightEar, origin, xAxis, yAxis);


        float faceVDist = origin.distance(noseBase);

        Vector2D diff = new Vector2D();

        diff.setDifference(new Vector2D(eyes[12], eyes[13]), new Vector2D(face[16], face[17]));
        // The width is the difference of eyes[12..13] and face[16..17] dotted with xAxis, times
        // 1.5; xLenB below does the same for face[0..1] and eyes[0..1].
        float xLen = diff.dot(xAxis) * 1.5f;
        diff.setDifference(new Vector2D(face[0], face[1]), new Vector2D(eyes[0], eyes[1]));
        float xLenB = diff.dot(xAxis) * 1.5f;


        // These are the distances from each anchor to the midpoint of the first and third points
        // of an ear quad; times 0.9, they set the upper corners' y offsets.
        float ul = new Vector2D(eyes[12], eyes[13]).distance(new Vector2D((rightEar[0] + rightEar[4]) / 2.0f, (rightEar[1] + rightEar[5]) / 2.0f));
        float ur = new Vector2D(eyes[0], eyes[1]).distance(new Vector2D((leftEar[0] + leftEar[4]) / 2.0f, (leftEar[1] + leftEar[5]) / 2.0f));


        //this gets modulated by rotation
        float modY = (float) (1.0f - 0.2f * Math.sin(rotProps[1]) + 0.4f * Math.cos(rotProps[1]));

        Vector2D pai = new Vector2D(eyes[12], eyes[13]);
        pai = QuadGeometry.offsetPoint(pai, xAxis, yAxis, -0.1f * faceVDist, ul * 0.9f);

        Vector2D pbi = new Vector2D(pai);
        // Example: with rotProps[1] = 0.3, modY = 1 - 0.2*0.296 + 0.4*0.955 ≈ 1.323, so the base
        // is about 1.19*xLen.
        float xBasei = 0.9f * xLen * modY;

        pbi = QuadGeometry.offsetPoint(pbi, xAxis, yAxis, xBasei, 0.0f);

        Vector2D pci = new Vector2D(eyes[12], eyes[13]);
        pci = QuadGeometry.offsetPoint(pci, xAxis, yAxis, -0.1f * faceVDist, 0.05f * faceVDist);
        float xBasej = 0.9f * xLen * modY;

        Vector2D pdi = new Vector2D(pci);
        pdi = QuadGeometry.offsetPoint(pdi, xAxis, yAxis, xBasej, 0.0f * faceVDist);

        Vector2D pa = new Vector2D(eyes[0], eyes[1]);
        pa = QuadGeometry.offsetPoint(pa, xAxis, yAxis, 0.1f * faceVDist, 0.9f * ur);

        Vector2D pb = new Vector2D(pa);
        // This uses +0.2*sin, so the same rotation gives about 1.441 here instead of 1.323. The
        // sign is negative, so pb and pd sit on the opposite x side of their anchor.
        float xBase = -0.9f * xLenB * (float) (1.0f + 0.2f * Math.sin(rotProps[1]) + 0.4f * Math.cos(rotProps[1]));

        pb = QuadGeometry.offsetPoint(pb, xAxis, yAxis, xBase, 0.0f);

        Vector2D pc = new Vector2D(eyes[0], eyes[1]);
        pc = QuadGeometry.offsetPoint(pc, xAxis, yAxis, 0.1f * faceVDist, 0.05f * faceVDist);
        float yBase = -0.9f * xLenB * (float) (1.0f + 0.2f * Math.sin(rotProps[1]) + 0.4f * Math.cos(rotProps[1]));

        Vector2D pd = new Vector2D(pc);
        pd = QuadGeometry.offsetPoint(pd, xAxis, yAxis, yBase, 0.0f * faceVDist);

        // In rightPoints the two corners offset by xBase come first, then the two at the anchor's
        // x offset; leftPoints uses the reverse grouping.
        rightPoints[0] = pd.x;
        rightPoints[1] = pd.y;
        rightPoints[2] = pb.x;
        rightPoints[3] = pb.y;
        rightPoints[4] = pc.x;
        rightPoints[5] = pc.y;
        rightPoints[6] = pa.x;
        rightPoints[7] = pa.y;

        leftPoints[0] = pci.x;
        leftPoints[1] = pci.y;
        leftPoints[2] = pai.x;
        leftPoints[3] = pai.y;
        leftPoints[4] = pdi.x;
        leftPoints[5] = pdi.y;
        leftPoints[6] = pbi.x;
        leftPoints[7] = pbi.y;

        rightScale = 1.0f;
        leftScale = 1.0f;

        // Example: rotProps[1] = -0.4 gives rightScale = 2.15 and leftScale = 1.
        if (rotProps[1] < -1.5 / 5.0f)
        {
            rightScale = (float) Math.pow(Math.abs(rotProps[1]) * 5.0f + 0.15f, 1.0);
        } else if (rotProps[1] > 1.5 / 5.0f)
        {
            leftScale = (float) Math.pow(Math.abs(rotProps[1]) * 5.0f + 0.15f, 1.0);
        }

        // This is hysteresis: leftScale passes 2.55 at rotProps[1] = 0.48 and drops under 2.3 at
        // 0.43. Between those values rightReady keeps whatever the previous call left.
        if (leftScale > 2.55f)
        {
            rightReady = false;
        } else if (leftScale < 2.3f)
        {
            rightReady = true;
        }
        if (rightScale > 2.55f)
        {
            leftReady = false;
        } else if (rightScale < 2.3f)
        {
            leftReady = true;
        }

        float range1 = 0.3f - 1.0f * 0.15f;
        float range2 = 0.3f + 0.15f * 1.0f;
        baseOffset = 0.0f;

        shift = 0.0f;
    }
}
