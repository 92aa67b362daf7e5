/*
 * Returns 1 from initialisation and, for each frame, writes the template scaled into a centred
 * box, the box as tracker info and zero angles, ignoring the image bytes.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native face tracker (libraries gnustl_shared and mfefacetracker), which needs
 * no model files here: it always finds one face, a fixed template of 65 points placed in the
 * middle of the frame it is given and scaled to it, looking straight ahead with the mouth shut.
 */
@Implements(MFEFaceTracker.class)
public class ShadowMFEFaceTracker
{
    /**
     * x, y pairs in a face box of 1 x 1, in the layout VPointsHelper reads: 4..11 left eye (corner,
     * top, corner, bottom), 12..19 right eye, 20..39 outer lips, 40..55 inner lips, 56..77 nose,
     * 86..103 contour, 104..115 brows, 116..123 the eyes' top and bottom points.
     */
    static final float[] FACE = {
            0.50f, 0.05f, 0.50f, 0.95f,
            0.22f, 0.40f, 0.31f, 0.37f, 0.40f, 0.40f, 0.31f, 0.43f,
            0.60f, 0.40f, 0.69f, 0.37f, 0.78f, 0.40f, 0.69f, 0.43f,
            0.33f, 0.78f, 0.40f, 0.75f, 0.50f, 0.74f, 0.60f, 0.75f, 0.67f, 0.78f,
            0.62f, 0.82f, 0.56f, 0.85f, 0.50f, 0.86f, 0.44f, 0.85f, 0.38f, 0.82f,
            0.37f, 0.79f, 0.43f, 0.79f, 0.50f, 0.79f, 0.57f, 0.79f,
            0.63f, 0.79f, 0.57f, 0.80f, 0.50f, 0.80f, 0.43f, 0.80f,
            0.50f, 0.42f, 0.50f, 0.50f, 0.50f, 0.58f, 0.50f, 0.63f, 0.42f, 0.62f, 0.45f, 0.65f,
            0.50f, 0.66f, 0.55f, 0.65f, 0.58f, 0.62f, 0.40f, 0.58f, 0.60f, 0.58f,
            0.25f, 0.60f, 0.75f, 0.60f, 0.30f, 0.70f, 0.70f, 0.70f,
            0.05f, 0.40f, 0.07f, 0.58f, 0.13f, 0.75f, 0.25f, 0.89f, 0.50f, 0.97f,
            0.75f, 0.89f, 0.87f, 0.75f, 0.93f, 0.58f, 0.95f, 0.40f,
            0.20f, 0.31f, 0.30f, 0.27f, 0.42f, 0.30f, 0.58f, 0.30f, 0.70f, 0.27f, 0.80f, 0.31f,
            0.31f, 0.37f, 0.31f, 0.43f, 0.69f, 0.37f, 0.69f, 0.43f,
            0.50f, 0.15f, 0.35f, 0.15f, 0.65f, 0.15f,
    };

    @Implementation
    protected long jniInitializeTracker(String trackerPath)
    {
        return 1;
    }

    /** The box is half the frame's shorter side wide and 5/4 of that high. */
    @Implementation
    protected boolean jniTrackFaceInFrame(int width, int height, byte[] imageData, boolean reset, float[] facePoints, int[] trackerInfo, float[] eulerAngles)
    {
        int boxWidth = Math.min(width, height) / 2;
        int boxHeight = boxWidth * 5 / 4;
        int left = (width - boxWidth) / 2;
        int top = (height - boxHeight) / 2;
        for (int i = 0; i < FACE.length; i += 2)
        {
            facePoints[i] = left + FACE[i] * boxWidth;
            facePoints[i + 1] = top + FACE[i + 1] * boxHeight;
        }
        trackerInfo[0] = left;
        trackerInfo[1] = top;
        trackerInfo[2] = left + boxWidth;
        trackerInfo[3] = top + boxHeight;
        eulerAngles[0] = eulerAngles[1] = eulerAngles[2] = 0;
        return true;
    }
}
