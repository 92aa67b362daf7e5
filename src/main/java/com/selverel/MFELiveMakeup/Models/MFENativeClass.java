/*
 * Base for Java objects backed by a native instance held as a long handle. The constructor stores
 * the handle from jniAllocate, which subclasses override to allocate their own native type.
 * finalize releases it through nativeDestroy.
 */
package com.selverel.MFELiveMakeup.Models;

public class MFENativeClass {
    static{
        registerNatives();
    }
    protected long mNativeInstance;
    private native void jniDestroy();
    public static native void registerNatives();
    protected native long jniAllocate();

    public MFENativeClass(){
        // Runs during construction, before any subclass field initializers.
        nativeAllocate();
    }
    protected void nativeAllocate(){
        mNativeInstance = jniAllocate();
    }
    protected void nativeDestroy(){
        // A zero handle means no live instance, so repeated calls destroy it at most once.
        if (mNativeInstance != 0) {
            jniDestroy();
        }
        mNativeInstance = 0;
    }
    public long getNativeState(){
        return mNativeInstance;
    }

    @Override public void finalize(){
        try {
            nativeDestroy();
        } finally {
            try {
                super.finalize();               // call java.lang.Object's finalize()
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
