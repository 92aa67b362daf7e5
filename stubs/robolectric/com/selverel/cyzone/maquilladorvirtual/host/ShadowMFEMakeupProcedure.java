/*
 * Stores up to two static mask paths per procedure, and reports action 0's as the asset path.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native makeup procedure (MFELiveMakeup's vendor library, which can't be had):
 * every procedure has two actions, the gradient mask (0) and the alpha mask (1), each with the
 * static mask path it was given, if any. Its products stay on the Java side.
 */
@Implements(MFEMakeupProcedure.class)
public class ShadowMFEMakeupProcedure {
    private final String[] staticMasks = new String[2];

    @Implementation
    protected int jniGetNumActions() {
        return staticMasks.length;
    }

    @Implementation
    protected void jniSetStaticMask(int actionId, String assetUrl) {
        staticMasks[actionId] = assetUrl;
    }

    @Implementation
    protected String jniGetAssetPathFromProcedure() {
        return staticMasks[0];
    }

    String getStaticMask(int actionId) {
        return actionId >= 0 && actionId < staticMasks.length ? staticMasks[actionId] : null;
    }
}
