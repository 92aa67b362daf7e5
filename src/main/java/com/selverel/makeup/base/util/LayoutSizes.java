package com.selverel.makeup.base.util;

import com.selverel.utils.DeviceInfo;

/** Various sizes and ratios used across the layout. Not specific to a particular view. */
public class LayoutSizes {
    /** Base size of UI elements: a fifth of the screen width, clamped by physical size */
    public static int baseSize;

    /** 1.3 times the base size */
    public static int largeSize;

    public static int smallSize;
    public static int marginSize;
    public static int halfWidth;
    public static int quarterWidth;

    public static int strokeSize;

    public static float cornerRadius;
    public static float strokeWidth;
    public static float maxRatio;

    public static float minRatio;

    static {
        initSizes();
    }

    private static void initSizes() {
        final double width = DeviceInfo.getScreenWidthPx();
        final double dotsPerCm = DeviceInfo.getDotsPerCm();
        // Touch-size limits of 0.75 cm to 2 cm, in pixels. For example, at 160 dots per cm,
        // baseSize is a fifth of the width clamped to between 120 and 320.
        final double MinTarget = dotsPerCm * 0.75;
        final double MaxTarget = dotsPerCm * 2.0;

        // The baseSize is the fundamental element of the UI. It dictates the size of other widgets 
        double baseWidth = width * .2;

        baseSize = (int) LayoutSizes.clamp(baseWidth, MinTarget, MaxTarget);

        largeSize = (int) (baseSize * 1.3);
        smallSize = (int) (baseSize * .75);

        strokeSize = (int) LayoutSizes.clamp(width * 0.06, dotsPerCm * 0.25, dotsPerCm * 0.5);

        // This is eighty percent of the screen width, despite the name.
        marginSize = (int) (width * .8);
        halfWidth = (int) (width * .5);
        quarterWidth = halfWidth / 2;

        cornerRadius = (float) Math.min(0.07 * width, dotsPerCm * 0.6);
        strokeWidth = (float) Math.min(0.035 * width, dotsPerCm * 0.4);
        maxRatio = 10.0f;
        minRatio = 0.5f;
    }

    /**
     * The bounds may be given in either order. For example, clamp(5, 10, 2) gives 5, and clamp(12,
     * 10, 2) gives 10.
     */
    public static double clamp(double v, double a, double b) {
        if (a == b)
            return a;

        double min = a, max = b;

        if (a > b) {
            min = b;
            max = a;
        }

        v = (v > max ? max : v);
        v = (v < min ? min : v);
        return v;
    }
}
