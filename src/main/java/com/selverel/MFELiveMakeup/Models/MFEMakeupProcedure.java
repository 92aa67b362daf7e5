/*
 * Java side of a native makeup procedure: it keeps the mask it was built from and one product slot
 * per native action. The constructor calls jniInit with the mask's geometry before it asks native
 * code for the action count, so the product array is sized only after init. setProduct hands the
 * product's native state handle to native code and also keeps the Java product in its slot.
 */
package com.selverel.MFELiveMakeup.Models;

/*
   JNI wrapper for the native makeup procedure object.
   a procedure has a mask and a list of products.
 */
public class MFEMakeupProcedure extends MFENativeClass {
    private MFEMakeupProduct[] mProducts;
    public MFEMask mask;

    static {
        registerNatives();
    }

    @Override
    protected native long jniAllocate();

    /**
     * Runs no jniInit, so mask and mProducts stay null; subclasses that use it must not call
     * setProduct.
     */
    protected MFEMakeupProcedure() {
    }

    /**
     * Falls back to the mask's own subtype.
     */
    public MFEMakeupProcedure(MFEMask mask) {
        this(mask, mask.subType);
    }

    public MFEMakeupProcedure(MFEMask mask, int subType) {
        this(mask, subType, null);
    }

    /**
     * params is passed to native code as a plain Object and is null for the shorter constructors.
     */
    public MFEMakeupProcedure(MFEMask mask, int subType, Object params) {
        this.mask = mask;
        jniInit(this.mask.type, subType, this.mask.isLeft, this.mask.offsetX, this.mask.offsetY, this.mask.scaleX, this.mask.scaleY, params);
        mProducts = new MFEMakeupProduct[getNumActions()];
    }

    /**
     * MFEMakeupLook uses actionId 0 for gradient masks and 1 for alpha masks.
     */
    public void setStaticMask(int actionId, String assetUrl){
        jniSetStaticMask(actionId , assetUrl);
    }

    public int getNumActions(){
        return jniGetNumActions();
    }

    public String getAssetPath(){
        return jniGetAssetPathFromProcedure();
    }

    /**
     * The native call runs before the array store, so an id outside 0 to getNumActions()-1 reaches
     * native code and only then throws ArrayIndexOutOfBoundsException.
     */
    public void setProduct(int id , MFEMakeupProduct mMFEMakeupProduct){
        jniSetProductInProcedure(id, mMFEMakeupProduct.getNativeState());
        mProducts[id] = mMFEMakeupProduct;
    }

    public native void jniDebug();

    private native void jniInit(int type, int subType, boolean isLeft, float offsetX, float offsetY, float scaleX, float scaleY, Object params);

    private native int jniGetNumActions();

    private native void jniSetStaticMask(int actionId, String assetUrl);

    private native void jniSetProductInProcedure(int id, long productObject);

    protected native String jniGetAssetPathFromProcedure();

    public static native void registerNatives();

}
