package com.selverel.MFELiveMakeup.Models;

import android.graphics.Bitmap;

import com.selverel.libs.bitmap.Preconditions;

/**
 Procedure for rendering upper or lower mascara.
**/
public class MFEMakeupProcedureMascara extends MFEMakeupProcedure {
    public MFEMakeupProduct mascaraProduct ;
    public boolean isUpper; // indicated if this procedure render the upper or lower lashes
    public String path; // path to mask
    public Bitmap leftMascaraMask; // left mask
    public Bitmap rightMascaraMask; // right mask
    public int[] contour; // contour for mask
    public float verticalScaleFactor; // scale mask vertically
    public int minX; // minX of mask
    public int maxX; // maxX of mask

    public MFEMakeupProcedureMascara() {
        // The no-argument form uses MASCARA_STYLE_0, not MASCARA_DEFAULT.
        this(MFEMask.MASCARA_STYLE_0);
    }

    public MFEMakeupProcedureMascara(MFEMask mask) {
        super(mask);
    }

    /**
     * Stores a copy in mascaraProduct and skips the native setProduct, so the base products array
     * stays empty.
     */
    @Override
    public void setProduct(int id, MFEMakeupProduct mMFEMakeupProduct) {
        // Only action 0 is accepted; any other id throws.
        Preconditions.checkArgument(id == 0, "No action index supported");
        mascaraProduct = new MFEMakeupProduct(mMFEMakeupProduct);
    }
}
