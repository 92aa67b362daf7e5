/*
 * Holds default strength values per product type and normalized mask region presets. strengthFor
 * maps each listed ProductType to its constant, gives BLUSH the shared 0.3 default, and gives any
 * other type 1.0. regionFor picks four coordinates by type code and preset index, and returns an
 * all-zero region for any unknown pair.
 */
package com.selverel.cyzone.maquilladorvirtual.makeup;

import com.selverel.cyzone.maquilladorvirtual.config.ProductType;

class MakeupConstants {

    static final float UNIT_STRENGTH = 1.0f;

    // Default strength values by product type
    static final float FOUNDATION_STRENGTH = 0.6f;
    static final float DEFAULT_STRENGTH = 0.3f;
    static final float POWDER_STRENGTH = 0.3f;
    static final float LIPSTICK_STRENGTH = 0.4f;
    static final float LIP_GLOSS_STRENGTH = 0.4f;
    static final float LIP_LINER_STRENGTH = 0.5f;
    static final float EYESHADOW_STRENGTH = 0.5f;
    static final float EYELINER_STRENGTH = 1.2f;
    static final float BROW_STRENGTH = 0.8f;
    static final float CONCEALER_STRENGTH = 0.8f;
    static final float COSMIC_LIPSTICK_STRENGTH = 1.0f;

    /**
     * Example: LIPSTICK gives 0.4 and EYELINER gives 1.2, the only value above the 1.0 fallback. A
     * null type throws NullPointerException at the enum switch.
     */
    static float strengthFor(ProductType type) {
        switch (type) {
            case LIPSTICK:
                return LIPSTICK_STRENGTH;
            case LIP_GLOSS:
                return LIP_GLOSS_STRENGTH;
            case LIP_LINER:
                return LIP_LINER_STRENGTH;
            case EYESHADOW:
                return EYESHADOW_STRENGTH;
            case EYELINER:
                return EYELINER_STRENGTH;
            case BROW:
                return BROW_STRENGTH;
            case FOUNDATION:
                return FOUNDATION_STRENGTH;
            case POWDER:
                return POWDER_STRENGTH;
            case CONCEALER:
                return CONCEALER_STRENGTH;
            case COSMIC_LIPSTICK:
                return COSMIC_LIPSTICK_STRENGTH;
            case BLUSH:
                return DEFAULT_STRENGTH;
            default:
                return UNIT_STRENGTH;
        }
    }

    static MaskRegion defaultRegion() {
        // Both starting coordinates are 0 and both ends are 0.85.
        return new MaskRegion(0f, 0f, 0.85f, 0.85f);
    }

    // Region defaults per (typeCode, presetIndex); unknown combinations give an empty region
    static MaskRegion regionFor(int typeCode, int presetIndex) {
        // Values stay 0 when the type code or preset index is not listed. Example: regionFor(0, 1)
        // gives MaskRegion(0, 0, 0, 0).
        float nx1 = 0, ny1 = 0, nx2 = 0, ny2 = 0;
        switch (typeCode) {
            case 1:
                switch (presetIndex) {
                    case 0: ny1 = 0.16f; ny2 = 0.75f; nx1 = -0.15f; nx2 = 0.30f; break;
                    case 1: ny1 = 0.10f; ny2 = 0.71f; nx1 = -0.05f; nx2 = 0.40f; break;
                }
                break;
            case 0:
                switch (presetIndex) {
                    case 0: ny1 = 0.094f; ny2 = 1.05f; nx1 = -0.119468f; nx2 = 0.80f; break;
                }
                break;
            case 2:
                switch (presetIndex) {
                    case 1: ny1 = -0.319188f; ny2 = 0.63f; nx1 = -0.180439f; nx2 = 0.54f; break;
                    case 2: ny1 = -0.149578f; ny2 = 0.76f; nx1 = -0.251078f; nx2 = 0.41f; break;
                    case 0: ny1 = -0.4f; ny2 = 0.32f; nx1 = 0.067586f; nx2 = 0.36f; break;
                    case 3: ny1 = 0.4f; ny2 = 0.89f; nx1 = -0.2f; nx2 = 0.75f; break;
                }
                break;
            case 3:
                switch (presetIndex) {
                    case 0: ny1 = 0.014566f; ny2 = 0.97f; nx1 = 0.0157f; nx2 = 0.66f; break;
                    case 1: ny1 = 0.077725f; ny2 = 0.86f; nx1 = -0.169783f; nx2 = 0.53f; break;
                }
                break;
        }
        // The constructor receives y before x: (ny1, nx1, ny2, nx2). Example: regionFor(1, 1)
        // gives MaskRegion(0.10, -0.05, 0.71, 0.40), and negative starts, as in this case, are
        // kept as they are.
        return new MaskRegion(ny1, nx1, ny2, nx2);
    }
}
