/*
 * Describes one face region as a type, a sub-type, a side, and an offset and scale. Shared
 * constants cover each known region, two lookups map style numbers to those constants, and the is*
 * methods sort a mask into a category. Some of these checks compare only type while others compare
 * identity with the constants. So a newly built mask that matches a constant's numbers passes only
 * the type-based checks.
 */
package com.selverel.MFELiveMakeup.Models;

public class MFEMask {
    public final int type;
    public final int subType;
    public final boolean isLeft;
    public final float offsetX;
    public final float offsetY;
    public final float scaleX;
    public final float scaleY;

    /**
     * Regions without a side are stored as not left.
     */
    public MFEMask(int type, int subType) { this(type, subType, false); }
    /**
     * Zero offset and unit scale leave the region untransformed.
     */
    public MFEMask(int type, int subType, boolean isLeft) { this(type, subType, isLeft, 0, 0, 1, 1); }
    public MFEMask(int type, int subType, boolean isLeft, float offsetX, float offsetY, float scaleX, float scaleY) {
        this.type = type;
        this.subType = subType;
        this.isLeft = isLeft;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public static final MFEMask LIPSTICK_FULL = new MFEMask(0, 0);

    public static final MFEMask BLUSH_L = new MFEMask(1, 0, true);
    public static final MFEMask BLUSH_R = new MFEMask(1, 0, false);

    public static final MFEMask EYESHADOW_L_0 = new MFEMask(2, 0, true);
    public static final MFEMask EYESHADOW_R_0 = new MFEMask(2, 0, false);
    public static final MFEMask EYESHADOW_L_1 = new MFEMask(2, 1, true);
    public static final MFEMask EYESHADOW_R_1 = new MFEMask(2, 1, false);
    public static final MFEMask EYESHADOW_L_2 = new MFEMask(2, 2, true);
    public static final MFEMask EYESHADOW_R_2 = new MFEMask(2, 2, false);
    public static final MFEMask EYESHADOW_L_3 = new MFEMask(2, 3, true);
    public static final MFEMask EYESHADOW_R_3 = new MFEMask(2, 3, false);
    public static final MFEMask EYESHADOW_L_4 = new MFEMask(2, 4, true);
    public static final MFEMask EYESHADOW_R_4 = new MFEMask(2, 4, false);

    public static final MFEMask FOUNDATION_FULL = new MFEMask(3, 0);
    public static final MFEMask FOUNDATION_FACE_SMOOTHING = new MFEMask(3, 1);

    public static final MFEMask EYELINER_L = new MFEMask(4, 1, true);
    public static final MFEMask EYELINER_R = new MFEMask(4, 1, false);

    /**
     * Sub-type -1 keeps the default apart from styles 0 and 1; isLashes matches all three by type.
     */
    public static final MFEMask MASCARA_DEFAULT = new MFEMask(5, -1);
    public static final MFEMask MASCARA_STYLE_0 = new MFEMask(5, 0);
    public static final MFEMask MASCARA_STYLE_1 = new MFEMask(5, 1);

    public static final MFEMask LIPLINER = new MFEMask(6, 0);

    public static final MFEMask POWDER = new MFEMask(7, 0);

    public static final MFEMask CONCEALER_L = new MFEMask(8, 0, true);
    public static final MFEMask CONCEALER_R = new MFEMask(8, 0, false);

    public static final MFEMask BROW_L = new MFEMask(9, 0, true);
    public static final MFEMask BROW_R = new MFEMask(9, 0, false);

    /**
     * Returns the constant whose type equals the style, taking the side from isLeft for two-sided
     * regions. Eyeshadow always gives sub-style 0, so getEnumByStyle(2, false) returns
     * EYESHADOW_R_0. Styles 6 and 7 throw like any other unlisted value, even though LIPLINER and
     * POWDER use those types.
     */
    public static MFEMask getEnumByStyle(int style, boolean isLeft) {
        switch(style) {
            case 0:
                return LIPSTICK_FULL;
            case 1:
                return isLeft ? BLUSH_L : BLUSH_R;
            case 2:
                return isLeft ? EYESHADOW_L_0 : EYESHADOW_R_0;
            case 3:
                return FOUNDATION_FULL;
            case 4:
                return isLeft ? EYELINER_L : EYELINER_R;
            case 5:
                return MASCARA_DEFAULT;
            case 8:
                return isLeft ? CONCEALER_L : CONCEALER_R;
            case 9:
                return isLeft ? BROW_L : BROW_R;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Builds a new two-element array on each call, with the left mask at index 0 and the right at
     * index 1; subStyle 3 gives EYESHADOW_L_3 and EYESHADOW_R_3, and anything outside 0 to 4
     * throws.
     */
    public static MFEMask[] getEyeshadowEnumBySubStyle(int subStyle) {
        MFEMask[] masks = new MFEMask[2];
        switch(subStyle) {
            case 0:
                masks[0] = EYESHADOW_L_0;
                masks[1] = EYESHADOW_R_0;
                break;
            case 1:
                masks[0] = EYESHADOW_L_1;
                masks[1] = EYESHADOW_R_1;
                break;
            case 2:
                masks[0] = EYESHADOW_L_2;
                masks[1] = EYESHADOW_R_2;
                break;
            case 3:
                masks[0] = EYESHADOW_L_3;
                masks[1] = EYESHADOW_R_3;
                break;
            case 4:
                masks[0] = EYESHADOW_L_4;
                masks[1] = EYESHADOW_R_4;
                break;
            default:
                throw new RuntimeException("Invalid enum");
        }
        return masks;
    }

    /**
     * Compares only type, so every side and sub-style, such as EYESHADOW_R_4, counts.
     */
    public boolean isEyeshadow() {
        return type == EYESHADOW_L_0.type;
    }

    public boolean isEyeliner() {
        return type == EYELINER_L.type;
    }

    /**
     * Identity check: a new MFEMask(0, 0) is not lipstick here.
     */
    public boolean isLipstick() {
        return this == LIPSTICK_FULL;
    }
    public boolean isLipliner() {
        return this == LIPLINER;
    }

    public boolean isBlush() {
        // Any mask of type 1 passes, including ones not taken from the constants.
        return this == BLUSH_L || this == BLUSH_R || type == BLUSH_L.type;
    }

    public boolean isFoundation() {
        // Only these two constants match, not an equal new MFEMask(3, 0).
        return this == FOUNDATION_FACE_SMOOTHING || this == FOUNDATION_FULL;
    }

    public boolean isPowder() {
        return this == POWDER;
    }

    public boolean isConcealer() {
        return this == CONCEALER_L || this == CONCEALER_R;
    }

    public boolean isLashes() {
        return type == MASCARA_DEFAULT.type;
    }

    public boolean isBrow() {
        return type == BROW_L.type;
    }
}
