/*
 * Reports the template's length for both layouts and copies points straight across.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import com.selverel.libs.livefacetracking.facetracker.mfe.utils.MFEFacePointsHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native point layout of mfefacetracker: the tracker stand-in already gives the
 * 130 floats (65 points) of the layout the makeup reads, so the conversion is a copy.
 */
@Implements(MFEFacePointsHelper.class)
public class ShadowMFEFacePointsHelper
{
    @Implementation
    protected static int jniGetFacePointsFloatArraySize()
    {
        return ShadowMFEFaceTracker.FACE.length;
    }

    @Implementation
    protected static int jniGetVisageFloatArraySize()
    {
        return ShadowMFEFaceTracker.FACE.length;
    }

    @Implementation
    protected static void jniConvertMFE2VisageFloatArray(float[] mfePoints, int[] trackerInfo, float[] eulerAngles, float[] visagePoints)
    {
        System.arraycopy(mfePoints, 0, visagePoints, 0, visagePoints.length);
    }
}
