/*
 * Builds MainActivity under Robolectric with native graphics and grants the camera permission. It
 * attaches a FaceTrackingView and an AdjustView, then joins a MakeupController and a
 * FaceTrackingManager to them, with the test itself as every listener. The main looper is then run
 * until tracked frames have carried the look into the makeup effects. The effects are read by
 * reflection from the controller's makeupSession to check each filter's product after applyMakeup,
 * and that applying an empty slot map removes them again. The helpers all go through the
 * controller field, so it must be set before any of them is called.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import static com.selverel.cyzone.maquilladorvirtual.makeup.LookBuilderTest.product;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.view.ViewGroup;

import com.selverel.MFELiveMakeup.Effects.BaseMakeupEffect;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedureMascara;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.makeup.filters.SkinToneFilter;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.makeup.base.widgets.adjustview.AdjustView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.EnumMap;
import java.util.function.BooleanSupplier;

/**
 * MakeupController and FaceTrackingManager on the tracking view as MainPresenter joins them: live
 * frames of the camera stand-in carry the applied look into the makeup effects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupControllerTest implements MakeupController.MakeupControllerListener, FaceTrackingManager.ErrorListener,
        FaceTrackingManager.FrameListener
{
    /**
     * Every slot gets a different colour, so each assertion shows which slot's product reached
     * which effect.
     */
    private static final int LIPSTICK = Color.rgb(180, 30, 60);
    private static final int SHADOW_1 = Color.rgb(120, 90, 60);
    private static final int SHADOW_2 = Color.rgb(150, 110, 160);
    private static final int BLUSH = Color.rgb(230, 110, 100);
    private static final int MASCARA = Color.rgb(20, 10, 10);
    private static final int FOUNDATION = Color.rgb(220, 180, 150);

    /**
     * Assigned in the test once the view exists; effect() and the helpers built on it read this
     * controller's session.
     */
    private MakeupController controller;

    /**
     * The callbacks do nothing, because the test observes only the session's effect state, through
     * reflection.
     */
    public void onControllerReady(MakeupController controller) { }
    public void onRecordingFinished() { }
    public void onWarning(Exception e) { }
    public void onError(Exception e) { }
    public void onFrameResult(Frame frame) { }
    public void onTrackingReset() { }

    /** Runs the main looper (frames come every 66 ms of its clock) until the condition holds. */
    private static void await(BooleanSupplier condition)
    {
        Await.until(condition, Duration.ofMillis(20));
    }

    private BaseMakeupEffect effect(String field)
    {
        // Fields are looked up by name at run time, so renaming one in the session or an effect
        // fails here when the test runs, not when it compiles.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "makeupSession"), field);
    }

    private MFEMakeupProduct productOn(String effect, int side, int index)
    {
        // Side 0 or 1 picks the filter list and index picks the slot. A null procedure returns
        // null, so await can wait both for a product to arrive and for it to be cleared.
        MFEMakeupProcedure procedure = ReflectionHelpers.getField(effect(effect).getFilters(side).get(index), "mProcedure");
        return procedure == null ? null : ((MFEMakeupProduct[]) ReflectionHelpers.getField(procedure, "mProducts"))[0];
    }

    private MFEMakeupProduct lashes(String procedure)
    {
        // The mascara effect keeps its products in named top and bottom procedures rather than in
        // per-side filters, so it needs its own lookup.
        MFEMakeupProcedureMascara mascara = ReflectionHelpers.getField(effect("mMascaraEffect"), procedure);
        return mascara == null ? null : mascara.mascaraProduct;
    }

    private static void assertProduct(int color, float strength, MFEMakeupProduct product)
    {
        // The product's four channel fields are rebuilt into one ARGB int. Because the constants
        // come from Color.rgb with alpha 255, the product's alpha must be 255 too.
        assertEquals(color, Color.argb(product._colA, product._colR, product._colG, product._colB));
        // The tolerance absorbs float rounding in products such as 0.4f * 0.8f.
        assertEquals(strength, product._intensity, 1e-5f);
    }

    @Test
    public void appliedLookReachesEveryEffectOnTheNextTrackedFrameAndClearingRemovesIt() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FaceTrackingView view = new FaceTrackingView(activity);
        AdjustView adjustView = new AdjustView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.addContentView(adjustView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controller = new MakeupController(view, this);
        FaceTrackingManager manager = new FaceTrackingManager(activity, view, adjustView, this, controller, this);
        // The wait below ends only once a processed frame has set the lipstick filter's display
        // params.
        manager.clearStaticImage();
        // Waiting for a first tracked frame before applying anything makes the later waits measure
        // the applied look rather than startup.
        await(() -> ReflectionHelpers.getField(effect("mLipstickEffect").getFilters(0).get(0), "mDisplayParams") != null);

        // eyeshadow at its duo level (two slots), the lipstick at a lower intensity
        ProductLevels levels = new ProductLevels(null);
        levels.setLevel(ProductType.EYESHADOW, 1);
        ProductIntensities intensities = new ProductIntensities();
        // Slot 0 of the lipstick gets 0.3 on the slider, which the assertion below turns into a
        // factor of 0.8.
        intensities.setIntensity(ProductType.LIPSTICK, 0, 0.3f);
        // Each group maps to an array of products whose order is the slot order that the filter
        // indices follow.
        EnumMap<ProductGroup, Settings[]> slots = new EnumMap<>(ProductGroup.class);
        slots.put(ProductGroup.LIPSTICK_SET, new Settings[]{product(ProductType.LIPSTICK, LIPSTICK)});
        slots.put(ProductGroup.EYESHADOW_SET, new Settings[]{product(ProductType.EYESHADOW, SHADOW_1), product(ProductType.EYESHADOW, SHADOW_2)});
        slots.put(ProductGroup.BLUSH_SET, new Settings[]{product(ProductType.BLUSH, BLUSH)});
        slots.put(ProductGroup.MASCARA_SET, new Settings[]{product(ProductType.MASCARA, MASCARA)});
        slots.put(ProductGroup.FOUNDATION_SET, new Settings[]{product(ProductType.FOUNDATION, FOUNDATION)});
        controller.applyMakeup(slots, levels, intensities);
        controller.setIntensity(0.5f);
        // Only the lipstick is awaited; the other assertions then show that the same frame filled
        // every effect.
        await(() -> productOn("mLipstickEffect", 0, 0) != null);

        // each product's colour with its type's strength times its slot's intensity (0.8 for 0.3
        // on the slider, else 1)
        assertProduct(LIPSTICK, 0.4f * 0.8f, productOn("mLipstickEffect", 0, 0));
        // Eyeshadow and blush are applied on both sides with the same products.
        for (int side = 0; side < 2; side++) {
            assertProduct(SHADOW_1, 0.5f, productOn("eyeShadowEffect", side, 0));
            assertProduct(SHADOW_2, 0.5f, productOn("eyeShadowEffect", side, 1));
            assertProduct(BLUSH, 0.3f, productOn("mBlushEffect", side, 0));
        }
        assertProduct(FOUNDATION, 0.6f, productOn("mFoundationEffect", 0, 0));
        assertProduct(MASCARA, 1f, lashes("mTopProcedure"));
        assertProduct(MASCARA, 1f, lashes("mBottomProcedure"));
        // the lipstick is drawn on the tracked lips, below the middle of the screen, and the skin
        // pipeline runs at the intensity set
        float[] lips = ReflectionHelpers.getField(effect("mLipstickEffect").getFilters(0).get(0), "mVertexBufferArray");
        // The buffer holds four x,y pairs. Vertex 0 has a negative y, so it is below the centre;
        // vertex 2 lies lower still, and vertex 1 lies to the right of vertex 0.
        assertTrue(lips[1] < 0 && lips[5] < lips[1] && lips[2] > lips[0]);
        SkinToneFilter skinTone = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "makeupSession"), "mSkinToneFilter"), "skinTone");
        // The skin-tone strength equals the value passed to setIntensity exactly, so the tolerance
        // is 0.
        assertEquals(0.5f, skinTone.strength, 0f);

        // An empty slot map with the same levels and intensities clears every group.
        controller.applyMakeup(new EnumMap<>(ProductGroup.class), levels, intensities);
        // Checking the right side's last eyeshadow slot and right blush covers the highest-indexed
        // filters, not just the first ones.
        await(() -> productOn("mLipstickEffect", 0, 0) == null && productOn("eyeShadowEffect", 1, 1) == null
                && productOn("mBlushEffect", 1, 0) == null && productOn("mFoundationEffect", 0, 0) == null && lashes("mTopProcedure") == null);
        // Waited for separately: the assertion below needs the whole buffer back at zero, not only
        // the procedures removed.
        await(() -> ((float[]) ReflectionHelpers.getField(effect("mLipstickEffect").getFilters(0).get(0), "mVertexBufferArray"))[2] == 0);
        assertArrayEquals(new float[8], ReflectionHelpers.getField(effect("mLipstickEffect").getFilters(0).get(0), "mVertexBufferArray"), 0f);
    }
}
