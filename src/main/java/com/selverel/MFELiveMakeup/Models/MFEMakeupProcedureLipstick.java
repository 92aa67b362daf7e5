/*
 * A procedure subclass that adds one cosmic lipstick product field and otherwise builds exactly
 * like MFEMakeupProcedure.
 */
package com.selverel.MFELiveMakeup.Models;

/*
    Lipstick procedure; also stores an optional cosmic product.
 */
public class MFEMakeupProcedureLipstick extends MFEMakeupProcedure {
    /**
     * Null unless a caller sets it, as addLipstick(product) does by passing null.
     */
    public MFEMakeupProductLipstickCosmic mCosmicProduct = null;

    /**
     * Skips the native init of the parent's main constructors.
     */
    protected MFEMakeupProcedureLipstick() {
    }
    public MFEMakeupProcedureLipstick(MFEMask mask) {
        this(mask, mask.subType);
    }

    public MFEMakeupProcedureLipstick(MFEMask mask, int subType) {
        this(mask, subType, null);
    }

    public MFEMakeupProcedureLipstick(MFEMask mask, int subType, Object params) {
        super(mask, subType, params);
    }
}
