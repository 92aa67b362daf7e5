/*
 * Builds the live makeup filter chain on a GPU surface, maps each procedure's mask type to its
 * effect, and passes look changes between threads. initFilterChain creates the ordered effect list
 * and checks that only overlay or capture effects follow mascara. It then adds a skin tone
 * pipeline with fixed color settings and installs the combined filter group through the callback.
 * updateLook stores a look under a lock, and preUpdatePoints reads it under the same lock and
 * applies it with setLook. Recording calls go to the capture effect, and setStrength changes the
 * pipeline's intensity, so both need initFilterChain to have run first.
 */
package com.selverel.cyzone.maquilladorvirtual.makeup;

import com.selverel.MFELiveMakeup.Effects.BaseMakeupEffect;
import com.selverel.MFELiveMakeup.Effects.BitmapOverlay;
import com.selverel.MFELiveMakeup.Effects.BrowColorEffect;
import com.selverel.MFELiveMakeup.Effects.CaptureEffect;
import com.selverel.MFELiveMakeup.Effects.EyeShadowEffect;
import com.selverel.MFELiveMakeup.Effects.FoundationEffect;
import com.selverel.MFELiveMakeup.Effects.FourEyeShadowsEffect;
import com.selverel.MFELiveMakeup.Effects.LiplinerEffect;
import com.selverel.MFELiveMakeup.Effects.LipstickEffect;
import com.selverel.MFELiveMakeup.Effects.MascaraEffect;
import com.selverel.MFELiveMakeup.Effects.PowderEffect;
import com.selverel.MFELiveMakeup.Effects.TwoFilterSymmetricalEffect;
import com.selverel.MFELiveMakeup.FilterChain;
import com.selverel.MFELiveMakeup.Filters.VideoCaptureGPUImageFilter;
import com.selverel.MFELiveMakeup.MFEMakeupFilterManager;
import com.selverel.MFELiveMakeup.Models.MFEMakeupLook;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.cyzone.maquilladorvirtual.makeup.filters.MakeupPipeline;
import com.selverel.cyzone.maquilladorvirtual.makeup.filters.ColorSettings;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.widgets.FrameListener;
import com.selverel.libs.livefacetracking.widgets.GPUSurface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LiveMakeupFilterManager extends MFEMakeupFilterManager {

    protected TwoFilterSymmetricalEffect concealerEffect;
    protected FourEyeShadowsEffect eyeShadowEffect;
    protected PowderEffect powderEffect;
    protected BrowColorEffect browColorEffect;
    protected MakeupPipeline mSkinToneFilter;
    protected ColorSettings mColorSettings;
    /**
     * The initial intensity, 0, is applied when initFilterChain builds the pipeline. setStrength
     * dereferences mSkinToneFilter, so it needs that pipeline to exist.
     */
    protected float mStrength = 0f;

    protected CaptureEffect captureEffect;

    /**
     * Written by updateLook and read by preUpdatePoints, always under lock. It starts as an empty
     * look.
     */
    private MFEMakeupLook look = new MFEMakeupLook();

    private final Object lock = new Object();

    public LiveMakeupFilterManager(GPUSurface glSurface) {
        super(glSurface);

        // Both calls set static state, so they affect every look and eyeshadow effect in the
        // process, not just this manager.
        MFEMakeupLook.setStaticMaskPathManager(new StaticMaskPathManager());
        EyeShadowEffect.setNumEyeShadowPasses(4);
    }

    @Override
    protected boolean showDebug() {
        return false;
    }

    @Override
    protected void initFilterChain() {
        // List order is chain order: foundation first, mascara after every other makeup effect,
        // and capture at the end.
        mEffects = new ArrayList<>();
        mEffects.add(mFoundationEffect = new FoundationEffect());
        mEffects.add(powderEffect = new PowderEffect());
        mEffects.add(concealerEffect = new TwoFilterSymmetricalEffect(true));
        mEffects.add(mBlushEffect = new TwoFilterSymmetricalEffect(true));
        mEffects.add(mLipstickEffect = new LipstickEffect());
        mEffects.add(mLiplinerEffect = new LiplinerEffect());
        mEffects.add(eyeShadowEffect = new FourEyeShadowsEffect());
        mEffects.add(mLinerEffect = new TwoFilterSymmetricalEffect(false));
        mEffects.add(browColorEffect = new BrowColorEffect());
        mEffects.add(mMascaraEffect = new MascaraEffect());
        // showDebug returns false here, so the overlay is added only if a subclass overrides it.
        if (showDebug()) {
            mEffects.add(mBitmapOverlayEffect = new BitmapOverlay());
        }

        // add last
        mEffects.add(captureEffect = new CaptureEffect());

        // Once a MascaraEffect is seen, every later effect must be a MascaraEffect, BitmapOverlay
        // or CaptureEffect, or Preconditions.check fails with the message below. The list built
        // above passes.
        boolean mascaraAdded = false;
        for (BaseMakeupEffect effect : mEffects) {
            if (effect instanceof MascaraEffect) {
                mascaraAdded = true;
            }
            if (mascaraAdded) {
                if (!(effect instanceof BitmapOverlay || effect instanceof CaptureEffect)) {
                    Preconditions.check(effect instanceof MascaraEffect,
                            "GPUImageLashes and MascaraEffect has to be the last effect in the filter chain otherwise it will look resized");
                }
            }
        }

        // The pipeline starts at mStrength and uses fixed whiteness, value, saturation, red hue
        // and intensity settings.
        mSkinToneFilter = new MakeupPipeline();
        mSkinToneFilter.setIntensity(mStrength);
        mColorSettings = new ColorSettings();
        mColorSettings.whiteness = 0.5f;
        mColorSettings.value = 0.8f;
        mColorSettings.saturation = 0.0f;
        mColorSettings.redHue = 0.7f;
        mColorSettings.intensity = 0.5f;
        mSkinToneFilter.setSettings(mColorSettings);

        // FilterChain joins the effects with the skin tone pipeline, and its filter group becomes
        // the surface's filter.
        mFilterChain = new FilterChain(mEffects, mSkinToneFilter);

        mCallback.get().setGPUImageFilter(mFilterChain.getFilterGroup());
    }

    @Override
    protected BaseMakeupEffect getEffect(MFEMakeupProcedure p) {
        BaseMakeupEffect effect = null;
        // The first matching predicate wins. Concealer and blush are separate
        // TwoFilterSymmetricalEffect instances, so each has its own filter state. A type matching
        // none of these reaches Preconditions.check(false, ...), and otherwise null is returned.
        if (p.mask.isLipstick()) {
            effect = mLipstickEffect;
        } else if (p.mask.isLipliner()) {
            effect = mLiplinerEffect;
        } else if (p.mask.isBlush()) {
            effect = mBlushEffect;
        } else if (p.mask.isEyeshadow()) {
            effect = eyeShadowEffect;
        } else if (p.mask.isFoundation()) {
            effect = mFoundationEffect;
        } else if (p.mask.isEyeliner()) {
            effect = mLinerEffect;
        } else if (p.mask.isLashes()) {
            effect = mMascaraEffect;
        } else if (p.mask.isPowder()) {
            effect = powderEffect;
        } else if (p.mask.isConcealer()) {
            effect = concealerEffect;
        } else if (p.mask.isBrow()) {
            effect = browColorEffect;
        } else {
            Preconditions.check(false, "Unsupported enum");
        }
        return effect;
    }


    /**
     * Builds a look for testing: eyeshadow slots 0 to 3 in red, green, blue and black, each with 3
     * as its second argument. It adds a pink blush with 0.5 in the S slot, a light foundation, a
     * pink lipstick and a blue lipliner. It adds black mascara for top and bottom lashes, told
     * apart by the final boolean, and black eyeliner.
     */
    public static MFEMakeupLook createDefaultLook() {
        int default_R = 255;
        int default_G = 255;
        int default_B = 255;
        int default_A = 255;
        int default_P = 0;
        int default_S = 1;

        MFEMakeupLook new_look = new MFEMakeupLook();

        MFEMakeupProduct product = new MFEMakeupProduct(default_R, 0, 0, default_A, default_S, default_P, 0.f, 0.f, 0.f);
        MFEMakeupProduct product_green = new MFEMakeupProduct(0, default_G, 0, default_A, default_S, default_P, 0.f, 0.f, 0.f);
        MFEMakeupProduct product_blue = new MFEMakeupProduct(0, 0, default_B, default_A, default_S, default_P, 0.f, 0.f, 0.f);
        MFEMakeupProduct product_black = new MFEMakeupProduct(0, 0, 0, default_A, default_S, default_P, 0.f, 0.f, 0.f);

        HashMap<Integer, MFEMakeupLook.MFEEyeshadowLook> eyeshadowMap = new HashMap<>();
        eyeshadowMap.put(0, new MFEMakeupLook.MFEEyeshadowLook(product, 3));
        eyeshadowMap.put(1, new MFEMakeupLook.MFEEyeshadowLook(product_green, 3));
        eyeshadowMap.put(2, new MFEMakeupLook.MFEEyeshadowLook(product_blue, 3));
        eyeshadowMap.put(3, new MFEMakeupLook.MFEEyeshadowLook(product_black, 3));
        new_look.addEyeshadow(eyeshadowMap);

        // Blush
        MFEMakeupProduct new_product = new MFEMakeupProduct(255, 0, 120, default_A, 0.5f, default_P, 0.f, 0.f, 0.f);
        new_look.addBlush(new_product);

        // Foundation
        new_look.addFoundation(new MFEMakeupProduct(255, 240, 240, default_A, 1.f, default_P, 0.f, 0.f, 0.f));

        // Lipstick
        new_look.addLipstick(new MFEMakeupProduct(255, 0, 120, default_A, 1.f, 3.f, 0.f, 0.8f, 0.f));

        new_look.addLipliner(new MFEMakeupProduct(0, 0, default_B, default_A, 1.f, default_P, 0.f, 0.f, 0.f));

        new_look.addMascara(new MFEMakeupProduct(0, 0, 0, default_A, 1.f, default_P, 0.f, 0.f, 0.f), 0, 0.7f, true);
        new_look.addMascara(new MFEMakeupProduct(0, 0, 0, default_A, 1.f, default_P, 0.f, 0.f, 0.f), 0, 0.7f, false);

        new_look.addEyeLiner(new MFEMakeupProduct(0, 0, 0, default_A, 1.f, default_P, 0.f, 0.f, 0.f), 1);

        return new_look;
    }

    public void updateLook(MFEMakeupLook new_look) {
        // A null look is ignored and the previous one stays active.
        if (new_look != null)
            synchronized (lock) {
                look = new_look;
            }
    }

    @Override
    protected void preUpdatePoints() {
        // Only the reference is copied under the lock, so setLook runs without holding it and
        // cannot block updateLook for its duration.
        MFEMakeupLook cur_look;
        synchronized (lock) {
            cur_look = look;
        }
        setLook(cur_look);
    }

    /**
     * captureEffect is created in initFilterChain, so the recording methods need that to have run.
     */
    public void startRecording(File output_file) {
        captureEffect.startCapture(output_file);
    }

    public void stopRecording() {
        captureEffect.stopCapture();
    }

    public void setRecordingCallback(VideoCaptureGPUImageFilter.VideoCaptureFilterCallback cb) {
        captureEffect.setCallback(cb);
    }

    public void setStrength(float aStrength) {
        mStrength = aStrength;
        mSkinToneFilter.setIntensity(mStrength);
    }

    @Override
    public void close() {
        // Capture stops before the base class closes.
        captureEffect.stopCapture();
        super.close();
    }

@Override
protected void updateFilters(TrackingResult aCopy, FrameListener.SourceMode aMode) {
    // The base update runs first. The skin tone pipeline then gets the same tracking result plus
    // mSkinColorData and mDisplayDimenParams. The null check covers frames that arrive before
    // initFilterChain.
    super.updateFilters(aCopy, aMode);
    if (mSkinToneFilter != null) {
        mSkinToneFilter.updateWithTracking(aCopy, mSkinColorData, mDisplayDimenParams);
    }

}



}
