package com.selverel.cyzone.maquilladorvirtual.makeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.selverel.MFELiveMakeup.Effects.BaseMakeupEffect;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedureMascara;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductIntensities;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductLevels;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMakeupFilterManagerTest
{
    private static final int LIPSTICK = Color.rgb(180, 30, 60);
    private static final int SHADOW_1 = Color.rgb(120, 90, 60);
    private static final int SHADOW_2 = Color.rgb(150, 110, 160);
    private static final int BLUSH = Color.rgb(230, 110, 100);
    private static final int MASCARA = Color.rgb(20, 10, 10);
    private static final int FOUNDATION = Color.rgb(220, 180, 150);

    private FaceTrackingView view;

    static Settings product(ProductType type, int color)
    {
        Settings settings = new Settings();
        settings.title = type.key + color;
        settings.category = type;
        settings.intensity = color;
        return settings;
    }

    private static MFEMakeupProduct productOn(BaseMakeupEffect effect, int side, int index)
    {
        MFEMakeupProcedure procedure = ReflectionHelpers.getField(effect.getFilters(side).get(index), "mProcedure");
        return procedure == null ? null : ((MFEMakeupProduct[]) ReflectionHelpers.getField(procedure, "mProducts"))[0];
    }

    private static void assertProduct(int color, float strength, MFEMakeupProduct product)
    {
        assertEquals(color, Color.argb(product._colA, product._colR, product._colG, product._colB));
        assertEquals(strength, product._intensity, 1e-5f);
    }

    private void nextFrame()
    {
        view.requestRender();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lookOfSeveralProductsReachesEveryEffectOnTheNextTrackedFrameAndClearingRemovesIt() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FaceTrackingView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(360, 640));
        view.setFaceTracker(new MFEFaceTracker(activity, true));
        LiveMakeupFilterManager manager = new LiveMakeupFilterManager(view);
        AtomicBoolean tracked = new AtomicBoolean();
        view.setPointsListener((result, mode) -> {
            tracked.compareAndSet(false, result.isValid());
            manager.updatePointsInFilters(result, mode);
        });
        Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 160, 140));
        view.startStaticSession(photo);
        for (int i = 0; i < 200 && !tracked.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tracked.get());

        // eyeshadow at its duo level (two slots), the lipstick at a lower intensity
        ProductLevels levels = new ProductLevels(null);
        levels.setLevel(ProductType.EYESHADOW, 1);
        ProductIntensities intensities = new ProductIntensities();
        intensities.setIntensity(ProductType.LIPSTICK, 0, 0.3f);
        EnumMap<ProductGroup, Settings[]> slots = new EnumMap<>(ProductGroup.class);
        slots.put(ProductGroup.LIPSTICK_SET, new Settings[]{product(ProductType.LIPSTICK, LIPSTICK)});
        slots.put(ProductGroup.EYESHADOW_SET, new Settings[]{product(ProductType.EYESHADOW, SHADOW_1), product(ProductType.EYESHADOW, SHADOW_2)});
        slots.put(ProductGroup.BLUSH_SET, new Settings[]{product(ProductType.BLUSH, BLUSH)});
        slots.put(ProductGroup.MASCARA_SET, new Settings[]{product(ProductType.MASCARA, MASCARA)});
        slots.put(ProductGroup.FOUNDATION_SET, new Settings[]{product(ProductType.FOUNDATION, FOUNDATION)});
        manager.updateLook(LookBuilder.build(slots, levels, intensities));

        BaseMakeupEffect lipstick = ReflectionHelpers.getField(manager, "mLipstickEffect");
        BaseMakeupEffect eyeshadow = manager.eyeShadowEffect;
        BaseMakeupEffect blush = ReflectionHelpers.getField(manager, "mBlushEffect");
        BaseMakeupEffect foundation = ReflectionHelpers.getField(manager, "mFoundationEffect");
        BaseMakeupEffect mascara = ReflectionHelpers.getField(manager, "mMascaraEffect");
        assertNull(productOn(lipstick, 0, 0));

        nextFrame();
        // strength of the type times the slot's intensity (0.8 for 0.3 on the slider, else 1)
        assertProduct(LIPSTICK, 0.4f * 0.8f, productOn(lipstick, 0, 0));
        for (int side = 0; side < 2; side++) {
            assertProduct(SHADOW_1, 0.5f, productOn(eyeshadow, side, 0));
            assertProduct(SHADOW_2, 0.5f, productOn(eyeshadow, side, 1));
            assertProduct(BLUSH, 0.3f, productOn(blush, side, 0));
        }
        assertProduct(FOUNDATION, 0.6f, productOn(foundation, 0, 0));
        MFEMakeupProcedureMascara topLashes = ReflectionHelpers.getField(mascara, "mTopProcedure");
        MFEMakeupProcedureMascara bottomLashes = ReflectionHelpers.getField(mascara, "mBottomProcedure");
        assertProduct(MASCARA, 1f, topLashes.mascaraProduct);
        assertProduct(MASCARA, 1f, bottomLashes.mascaraProduct);
        // the lipstick is drawn on the tracked lips: a quad below the middle of the screen
        float[] lips = ReflectionHelpers.getField(lipstick.getFilters(0).get(0), "mVertexBufferArray");
        assertTrue(lips[1] < 0 && lips[5] < lips[1] && lips[2] > lips[0]);

        manager.updateLook(LookBuilder.build(new EnumMap<>(ProductGroup.class), levels, intensities));
        nextFrame();
        assertNull(productOn(lipstick, 0, 0));
        assertNull(productOn(eyeshadow, 1, 1));
        assertNull(productOn(blush, 1, 0));
        assertNull(productOn(foundation, 0, 0));
        assertNull(ReflectionHelpers.getField(mascara, "mTopProcedure"));
        assertArrayEquals(new float[8], ReflectionHelpers.getField(lipstick.getFilters(0).get(0), "mVertexBufferArray"), 0f);
    }
}
