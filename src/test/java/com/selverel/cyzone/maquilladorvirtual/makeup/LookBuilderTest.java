/*
 * Runs LookBuilder.build on a slot map and ProductLevels shared within each test, then inspects
 * the resulting look's procedures. It checks which mask image each eyeshadow level picks, the
 * mascara masks and contour, and how a product's colour, gloss, glitter and type become procedure
 * and product fields. The fields carry over between steps of one test, so slots.clear() separates
 * the groups. product() is also used by MakeupControllerTest.
 */
package com.selverel.cyzone.maquilladorvirtual.makeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import com.selverel.MFELiveMakeup.Effects.EyeShadowEffect;
import com.selverel.MFELiveMakeup.MFEMaskManager;
import com.selverel.MFELiveMakeup.Models.MFEMakeupLook;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedureLipstick;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedureMascara;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.MFELiveMakeup.Models.MFEMask;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductIntensities;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductLevels;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookBuilderTest
{
    /**
     * JUnit creates a new instance for each test, so levels and slots start empty per test but are
     * shared by the steps inside one.
     */
    private final ProductLevels levels = new ProductLevels(null);
    private final EnumMap<ProductGroup, Settings[]> slots = new EnumMap<>(ProductGroup.class);

    /**
     * The colour goes into the intensity field, and the assertions here and in the controller test
     * read it back as the product's colour. The title is the type key followed by the colour
     * number.
     */
    public static Settings product(ProductType type, int color)
    {
        Settings settings = new Settings();
        settings.title = type.key + color;
        settings.category = type;
        settings.intensity = color;
        return settings;
    }

    private List<MFEMakeupProcedure> build(ProductGroup group, Settings... products)
    {
        // Earlier groups stay in the map, and each build uses default ProductIntensities, so a
        // step sees every group put so far.
        slots.put(group, products);
        return LookBuilder.build(slots, levels, new ProductIntensities()).getProcedures();
    }

    private static MFEMakeupProduct productOf(MFEMakeupProcedure procedure)
    {
        // Only the first product of each procedure is checked.
        return ((MFEMakeupProduct[]) ReflectionHelpers.getField(procedure, "mProducts"))[0];
    }

    /** Masks of the left eye's passes that carry a product (the look fills the others). */
    private static List<String> leftMasks(List<MFEMakeupProcedure> procedures)
    {
        List<String> masks = new ArrayList<>();
        for (MFEMakeupProcedure procedure : procedures) {
            if (procedure.mask.isLeft && productOf(procedure)._intensity > 0) {
                // The directory part of the asset path is stripped, so only the file name is
                // compared.
                masks.add(procedure.getAssetPath().replaceAll(".*/", ""));
            }
        }
        return masks;
    }

    @Test
    public void theStyleLevelPicksTheMasks()
    {
        MFEMakeupLook.setStaticMaskPathManager(new StaticMaskPathManager());
        // Four passes match the four slots used at the four-colour level.
        EyeShadowEffect.setNumEyeShadowPasses(4);
        Settings shadow = product(ProductType.EYESHADOW, Color.GRAY);
        // Four eyeshadow slots at the four-colour level take masks 4 to 7, an empty slot none; the
        // single-colour level takes mask 1.
        levels.setLevel(ProductType.EYESHADOW, 2);
        // Slot i at level 2 takes mask 4 + i, so slots 0, 1 and 3 give masks 4, 5 and 7, and the
        // null slot 2 leaves mask 6 out.
        assertEquals(List.of("eyeshadow4.png", "eyeshadow5.png", "eyeshadow7.png"), leftMasks(build(ProductGroup.EYESHADOW_SET, shadow, shadow, null, shadow)));
        levels.setLevel(ProductType.EYESHADOW, 0);
        assertEquals(List.of("eyeshadow1.png"), leftMasks(build(ProductGroup.EYESHADOW_SET, shadow)));
        // Cleared so the eyeshadow procedures do not add to the two mascara procedures counted
        // next.
        slots.clear();

        // Mascara styles beyond the base's style 0 get this app's generated masks, mirrored for the
        // right eye, on the contour of style 0: top and bottom lashes.
        levels.setLevel(ProductType.MASCARA, 2);
        List<MFEMakeupProcedure> lashes = build(ProductGroup.MASCARA_SET, product(ProductType.MASCARA, Color.BLACK));
        // One procedure for the top lashes and one for the bottom lashes.
        assertEquals(2, lashes.size());
        for (MFEMakeupProcedure procedure : lashes) {
            MFEMakeupProcedureMascara mascara = (MFEMakeupProcedureMascara) procedure;
            assertNotNull(mascara.leftMascaraMask);
            assertNotNull(mascara.rightMascaraMask);
            // Each contour matches the mask manager's style-0 contour for the same upper or lower
            // flag.
            assertArrayEquals(new MFEMaskManager().getMascaraContour(0, mascara.isUpper), mascara.contour);
        }
        // The upper lashes come first, then the lower.
        assertEquals(true, ((MFEMakeupProcedureMascara) lashes.get(0)).isUpper);
        assertEquals(false, ((MFEMakeupProcedureMascara) lashes.get(1)).isUpper);
    }

    @Test
    public void productsKeepTheirColourGlossAndGlitterAndTypesTheirEffect()
    {
        Settings gloss = product(ProductType.LIP_GLOSS, Color.argb(200, 250, 120, 140));
        // Height becomes the product's gloss and width its sparkle intensity, as the assertions
        // below show.
        gloss.height = 3;
        gloss.width = 2;
        Settings unknown = product(ProductType.NONE, Color.RED);
        List<MFEMakeupProcedure> procedures = build(ProductGroup.LIPSTICK_SET, gloss, unknown);

        // Lip gloss is a lipstick; a product of no type adds nothing.
        assertEquals(1, procedures.size());
        assertSame(MFEMask.LIPSTICK_FULL, procedures.get(0).mask);
        MFEMakeupProduct product = productOf(procedures.get(0));
        // The alpha of 200 survives along with the colour channels.
        assertEquals(Color.argb(200, 250, 120, 140), Color.argb(product._colA, product._colR, product._colG, product._colB));
        assertEquals(3f, product._gloss, 0f);
        assertEquals(2f, product._sparkleIntensity, 0f);

        // A cosmic lipstick carries its colour and strength in its cosmic product too.
        slots.clear();
        procedures = build(ProductGroup.COSMIC_LIPSTICK_SET, product(ProductType.COSMIC_LIPSTICK, Color.MAGENTA));
        MFEMakeupProcedureLipstick lipstick = (MFEMakeupProcedureLipstick) procedures.get(0);
        assertEquals(Color.MAGENTA, lipstick.mCosmicProduct.cosmicColor);
        // Intensity is 1 because build passes fresh ProductIntensities.
        assertEquals(1f, lipstick.mCosmicProduct.cosmicIntensity, 0f);
    }
}
