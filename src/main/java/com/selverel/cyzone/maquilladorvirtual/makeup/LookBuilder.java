package com.selverel.cyzone.maquilladorvirtual.makeup;

import android.graphics.Color;

import com.selverel.MFELiveMakeup.Models.MFEMakeupLook;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProductLipstickCosmic;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductIntensities;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductLevels;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the applied products into a makeup look: each product keeps its colour (Settings.intensity,
 * ARGB), its gloss (Settings.height) and glitter (Settings.width), and gets the strength of its
 * type times the intensity of its slot; the style level of its type picks its masks.
 */
public class LookBuilder {
    /**
     * First eyeshadow mask of each style level; the level's slots take the masks that follow, so
     * the levels' 1, 2, 4 and 2 slots use masks 1 to 9.
     */
    private static final int[] EYESHADOW_FIRST_STYLE = {1, 2, 4, 8};
    private static final float MASCARA_VERTICAL_SCALE = 0.7f;

    public static MFEMakeupLook build(EnumMap<ProductGroup, Settings[]> slots, ProductLevels levels, ProductIntensities intensities) {
        MFEMakeupLook look = new MFEMakeupLook();
        HashMap<Integer, MFEMakeupLook.MFEEyeshadowLook> eyeshadows = new HashMap<>();

        for (Map.Entry<ProductGroup, Settings[]> entry : slots.entrySet()) {
            Settings[] products = entry.getValue();
            for (int slot = 0; products != null && slot < products.length; slot++) {
                Settings settings = products[slot];
                if (settings == null) {
                    continue;
                }
                ProductType type = settings.category;
                int level = levels.getLevel(type);
                float strength = MakeupConstants.strengthFor(type) * intensities.getIntensity(type, slot);
                MFEMakeupProduct product = new MFEMakeupProduct(Color.red(settings.intensity), Color.green(settings.intensity),
                        Color.blue(settings.intensity), Color.alpha(settings.intensity), strength, settings.height, 0f, 0f, settings.width);

                switch (type) {
                    case FOUNDATION:
                        look.addFoundation(product);
                        break;
                    case POWDER:
                        look.addPowder(product);
                        break;
                    case CONCEALER:
                        look.addConcealer(product, 1);
                        break;
                    case BLUSH:
                        look.addBlush(product);
                        break;
                    case EYESHADOW:
                        int firstStyle = EYESHADOW_FIRST_STYLE[Math.max(0, Math.min(level, EYESHADOW_FIRST_STYLE.length - 1))];
                        eyeshadows.put(slot, new MFEMakeupLook.MFEEyeshadowLook(product, firstStyle + slot));
                        break;
                    case EYELINER:
                        look.addEyeLiner(product, level + 1);
                        break;
                    case MASCARA:
                        look.addMascara(product, level, MASCARA_VERTICAL_SCALE, true);
                        look.addMascara(product, level, MASCARA_VERTICAL_SCALE, false);
                        break;
                    case LIPSTICK:
                    case LIP_GLOSS:
                        look.addLipstick(product);
                        break;
                    case COSMIC_LIPSTICK:
                        MFEMakeupProductLipstickCosmic cosmic = new MFEMakeupProductLipstickCosmic();
                        cosmic.cosmicColor = settings.intensity;
                        cosmic.cosmicIntensity = strength;
                        cosmic.cosmicGamma = settings.height;
                        cosmic.cosmicSparkleIntensity = settings.width;
                        look.addLipstick(product, cosmic);
                        break;
                    case LIP_LINER:
                        look.addLipliner(product);
                        break;
                    case BROW:
                        look.addBrow(product);
                        break;
                    default:
                        break;
                }
            }
        }
        if (!eyeshadows.isEmpty()) {
            look.addEyeshadow(eyeshadows);
        }
        return look;
    }
}
