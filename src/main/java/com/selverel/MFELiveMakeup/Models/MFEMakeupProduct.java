/*
 * Holds one makeup product's colour, finish and sparkle settings in public fields and mirrors them
 * into a native object. The native object is allocated by the superclass constructor through the
 * overridden jniAllocate, before jniInit sends the initial values. Every constructor ends in the
 * 13-argument one, which copies the arguments into the fields and then pushes the dynamic colour
 * flag and parameters. Writing a public field directly changes only the Java copy; only the
 * setters below also forward the value to native code.
 */
package com.selverel.MFELiveMakeup.Models;

public class MFEMakeupProduct extends MFENativeClass{
    @Override protected native long jniAllocate();
    private native void jniInit(int colR, int colG, int colB, int colA, float intensity, float gloss, float glossDetail, float wetness, float sparkleIntensity, int sparkleR, int sparkleG, int sparkleB, float sparkleDensity);
    private native void jniSetIntensity(float value);
    private native void jniSetUseDynamicColor(boolean enable);
    private native void jniSetDynamicColorParameters(float[] params);
    public static native void registerNatives();
    static{
        registerNatives();
    }

    public MFEMakeupProduct(MFEMakeupProduct other) {
        // Sparkle colour and density are passed on along with every other value of the source.
        this(other._colR, other._colG, other._colB, other._colA, other._intensity, other._gloss, other._glossDetail, other._wetness, other._sparkleIntensity, other._sparkleR, other._sparkleG, other._sparkleB, other._sparkleDensity);
        // The copy shares the same extras String and, through the call below, the same dynamic
        // colour parameters object as the source.
        _extras = other._extras;
        // Runs after the chained constructor has pushed the defaults, so the source's flag and
        // parameters replace them on the native side.
        setUseDynamicColor(other._useDynamicColor);
        setDynamicColorParameters(other._dynamicColorParameters);
    }

    public MFEMakeupProduct(int r, int g, int b, int a, float intensity, float gloss, float glossDetail, float wetness, float sparkleIntensity) {
        // Sparkle defaults to white at density 0.
        this(r,g,b,a, intensity, gloss, glossDetail, wetness, sparkleIntensity, 255,255,255,0);
    }

    public MFEMakeupProduct(){
        // Opaque white with intensity, gloss, detail, wetness and sparkle all at zero.
        this(255,255,255,255,0,0,0,0,0);
    }

    public MFEMakeupProduct(int r, int g, int b, int a, float intensity, float gloss, float glossDetail, float wetness, float sparkleIntensity, int sparkleR, int sparkleG, int sparkleB, float sparkleDensity){
        super();
        // Needs the native instance that super() has just allocated.
        jniInit(r,g,b,a, intensity, gloss, glossDetail, wetness, sparkleIntensity, sparkleR, sparkleG, sparkleB, sparkleDensity);
        _colR = r;
        _colG = g;
        _colB = b;
        _colA = a;
        _intensity = intensity;
        _gloss = gloss;
        _glossDetail = glossDetail;
        _wetness = wetness;
        _sparkleIntensity = sparkleIntensity;
        _sparkleR = sparkleR;
        _sparkleG = sparkleG;
        _sparkleB = sparkleB;
        _sparkleDensity = sparkleDensity;
        // Field initializers have run by now because they run right after super(), so this pushes
        // false and a fresh default parameters object, keeping native state in step with the
        // fields.
        setUseDynamicColor(_useDynamicColor);
        setDynamicColorParameters(_dynamicColorParameters);
    }

    public int _colR, _colG, _colB, _colA;
    public float _intensity, _gloss, _glossDetail, _wetness, _sparkleIntensity;
    public int _sparkleR, _sparkleG, _sparkleB;
    public float _sparkleDensity;

    public String _extras = "";

    protected boolean _useDynamicColor = false;
    public void setIntensity(float newIntensity){
        jniSetIntensity(newIntensity);
        _intensity = newIntensity;
    }
    public void setUseDynamicColor(boolean newUseDynamicColor){
        _useDynamicColor = newUseDynamicColor;
        jniSetUseDynamicColor(newUseDynamicColor);
    }

    protected MFEDynamicColorParameters _dynamicColorParameters = new MFEDynamicColorParameters();
    /**
     * The field is assigned before toFloatArray is called, so a null argument is stored and then
     * raises a NullPointerException before anything reaches native code.
     */
    public void setDynamicColorParameters(MFEDynamicColorParameters newDynamicColorParams){
        _dynamicColorParameters = newDynamicColorParams;
        jniSetDynamicColorParameters(_dynamicColorParameters.toFloatArray());
    }
}
