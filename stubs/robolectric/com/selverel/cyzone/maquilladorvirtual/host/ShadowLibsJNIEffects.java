/*
 * Delegates both average routines to ShadowJNIEffects, mapping the masked variant's extra
 * arguments onto two calls.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native image routines behind libs' gpuimagemakeup JNIEffects (the vendor
 * library "gpuimagemakeup", which can't be had): the colour averages, done by ShadowJNIEffects'
 * Java code for MFELiveMakeup's twin natives. Its other natives have no callers and stay no-ops.
 */
@Implements(com.selverel.libs.gpuimagemakeup.util.nativelink.JNIEffects.class)
public class ShadowLibsJNIEffects {

    @Implementation
    protected static void jniGetCropRGBAverage(Bitmap source, int[] cropVec, int[] result) {
        ShadowJNIEffects.jniGetCropRGBAverage(source, cropVec, result);
    }

    /**
     * In the crop maskVec (left, top, right, bottom): cropVec gets R, G, B weighted by the mask's
     * alpha and, at [3], the mask's average alpha; result gets the plain R, G, B average. Returns
     * the share of the crop the mask covers, 0..1.
     */
    @Implementation
    protected static float jniGetRGBAverageWithMask(Bitmap source, Bitmap mask, int[] maskVec, int[] cropVec, int[] result) {
        ShadowJNIEffects.jniGetRGBAverageWithMask(source, mask, maskVec, cropVec);
        ShadowJNIEffects.jniGetCropRGBAverage(source, maskVec, result);
        return cropVec[3] / 255f;
    }
}
