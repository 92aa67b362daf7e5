/*
 * Sets bitmap memory budgets and sample values once, when the class loads, from the device memory
 * class, max heap and long screen side. A runtime scale factor then shrinks those budgets.
 * decreaseScale lowers the scale and persists it as the end value. On a later start, loadScale
 * derives a new starting scale from the stored max, start and end values. The size getters
 * multiply their base factors by the current scale. onOutOfMemory marks the device as low on
 * memory, so later gcIfLowMemory calls run the collector.
 */
package com.selverel.makeup.base.util;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.PermissionState;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.util.HashMap;

public class MemoryManager {

    public static final String TAG = MemoryManager.class.getSimpleName();

    private static double maxLargeFactor;
    private static double maxMediumFactor;
    private static double maxSmallFactor;
    private static int screenSize;
    private static boolean lowMemory;

    private static int sampleLarge;
    private static int sampleSmall;
    private static int sampleTiny;
    private static int sampleNone;

    public static int threadCount;
    public static int memoryClass;

    static {
        final int defaultMemory = DeviceInfo.getMemoryClassMb();
        final int maxMemory = DeviceInfo.getMaxHeapMb();
        final int maxScreenSize = DeviceInfo.getLongSidePx();
        final int minScreenSize = DeviceInfo.getShortSidePx();

        Log.d(TAG, "Default memory = " + defaultMemory);
        Log.d(TAG, "Max memory = " + maxMemory);
        Log.d(TAG, "Min screen size = " + minScreenSize);
        Log.d(TAG, "Max screen size = " + maxScreenSize);

        int minSizeConstant = 320;

        // screenSize is the long side but no less than 320 px: 1920 stays 1920, and 300 becomes
        // 320.
        int tempMaxScreenSize = (maxScreenSize < minSizeConstant ? minSizeConstant : maxScreenSize);
        int maxSize = tempMaxScreenSize;

        int defaultSize240 = 240;
        maxSize = (maxSize < defaultSize240 ? defaultSize240 : maxSize);

        maxLargeFactor = 1 / 16.0;
        maxMediumFactor = 1 / 40.0;
        maxSmallFactor = 1 / 160.0;
        screenSize = maxSize;
        lowMemory = false;

        // Four tiers by memory class in MB: up to 24, 25 to 48, 49 to 64, and above 64. Only the
        // lowest tier starts with lowMemory set.
        if (defaultMemory <= 24) {
            sampleLarge = -2;
            sampleSmall = -2;
            sampleTiny = -1;
            sampleNone = -4;
            lowMemory = true;

            threadCount = 3;
            memoryClass = 3;
        } else if (defaultMemory <= 48) {
            sampleLarge = -1;
            sampleSmall = -1;
            sampleTiny = -1;
            sampleNone = -2;

            threadCount = 5;
            memoryClass = 5;
        } else if (defaultMemory <= 64) {
            sampleLarge = -1;
            sampleSmall = -1;
            sampleTiny = -1;
            sampleNone = -2;

            threadCount = 10;
            memoryClass = 8;
        } else {
            sampleLarge = -1;
            sampleSmall = -1;
            sampleTiny = -1;
            sampleNone = -1;
            threadCount = 20;
            memoryClass = 10;
        }

        // Mid-range devices whose max heap is close to the default memory class get smaller budgets
        if (defaultMemory > 24 && defaultMemory <= 64) {
            // Example: memory class 48 and max heap 64 give 16 MB of headroom, which is below 48 /
            // 2 = 24. The device counts as tight, so the factors drop by a quarter, sampleLarge
            // becomes -2 and screenSize 1920 becomes 1440.
            int lowPressure = maxMemory - defaultMemory;
            int maxLowPressure = defaultMemory / 2;
            boolean hasTightMemory = lowPressure < maxLowPressure;

            if (hasTightMemory) {
                maxLargeFactor *= 0.75;
                maxMediumFactor *= 0.75;
                maxSmallFactor *= 0.75;
                sampleLarge = -2;
                screenSize *= 0.75;
                lowMemory = true;
            }
        }

        // The declaration of scale further down has no initializer, so this 1.0 stays until
        // loadScale or decreaseScale changes it.
        scale = 1f;
    }

    protected static final String PREFS_NAME = "memory";
    protected static final String KEY_MAX = "mm_max";
    protected static final String KEY_START = "mm_start";
    protected static final String KEY_END = "mm_end";

    protected static SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE.
        return AppKeys.getContext().getSharedPreferences(PREFS_NAME, 0);
    }

    public static void saveScale() {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor se = prefs.edit();
        // SharedPreferences has no double type, so the scale is stored as its raw long bits. Only
        // the end value is written here.
        se.putLong(KEY_END, Double.doubleToRawLongBits(scale));
        se.commit();
    }

    /**
     * If scale fell during the last run (start > end), the next start is their midpoint and the
     * old start becomes the max: start 1.0 and end 0.729 give 0.8645 and max 1.0. Otherwise the
     * scale moves halfway back toward max: end 0.8 and max 1.0 give 0.9. With no stored values,
     * all three default to 1.0.
     */
    public static void loadScale() {
        SharedPreferences prefs = getPrefs();
        double max = Double.longBitsToDouble(prefs.getLong(KEY_MAX, Double.doubleToRawLongBits(1.0)));
        double start = Double.longBitsToDouble(prefs.getLong(KEY_START, Double.doubleToRawLongBits(1.0)));
        double end = Double.longBitsToDouble(prefs.getLong(KEY_END, Double.doubleToRawLongBits(1.0)));

        double newstart, newmax;
        if (start > end) {
            newstart = (end + start) / 2.0;
            newmax = start;
        } else {
            newstart = end + (max - end) * 0.5;
            newmax = max;
        }

        SharedPreferences.Editor se = prefs.edit();
        se.putLong(KEY_MAX, Double.doubleToRawLongBits(newmax));
        se.putLong(KEY_START, Double.doubleToRawLongBits(newstart));
        se.commit();
        // Only max and start are written here; the end value changes only through saveScale.
        scale = newstart;
    }

    public static void gcIfLowMemory() {
        if (lowMemory) {
            System.gc();
        }
    }

    // mm is the image size scaling factor. Set it to 1 for 
    // original image size.
    private static double scale;

    public static double getScale() {
        return scale;
    }

    /** Reduces the scale by 10%, down to 0.4, and saves it */
    public static void decreaseScale() {
        // Starting from 1.0, the eighth call gives about 0.43, and the ninth (0.387) is raised to
        // the 0.4 floor.
        scale *= 0.9;
        if (scale < 0.4) {
            scale = 0.4;
        }
        saveScale();
    }

    public static void onOutOfMemory(boolean app_in_bg) {
        // Toast
        if (!app_in_bg) {
            int message_id;

            message_id = R.string.toast_nomem_message;

            PermissionState.showToast(message_id);
        }

        lowMemory = true;
        System.gc();

        logMemoryEvent(DeviceInfo.getMemoryClassMb(), DeviceInfo.getMaxHeapMb());
    }

    public static void logMemoryEvent(int androidDefault, int androidMax) {
        HashMap<String, String> message = new HashMap<String, String>();
        message.put("class", "" + androidDefault);
        message.put("combo", androidDefault + "/" + androidMax);
    }

    public static int getLargeBitmapSize() {
        // The large budget scales with scale squared, the others linearly. At scale 0.5 the large
        // factor is 1/16 × 0.25 = 1/64, while the medium factor is 1/40 × 0.5 = 1/80.
        return BitmapUtils.computeMaxPixels(maxLargeFactor * scale * scale, Bitmap.Config.ARGB_8888);
    }

    public static int getMediumBitmapSize() {
        return BitmapUtils.computeMaxPixels(maxMediumFactor * scale, Bitmap.Config.ARGB_8888);
    }

    public static int getSmallBitmapSize() {
        return BitmapUtils.computeMaxPixels(maxSmallFactor * scale, Bitmap.Config.ARGB_8888);
    }

    public static int getTinyBitmapSize() {
        // For example, screenSize 1920 at scale 0.9 gives a dimension of 1728, truncated to an
        // int.
        int dimension = (int) (screenSize * scale);
        int result = BitmapUtils.computeSquareBudgetWithDivisor(dimension, DeviceInfo.getMemoryClassMb());
        return result;
    }

    public static int getSampleNone() {
        int sample = sampleNone;
        // Below scale 0.5 every sampleNone value is doubled, so -4 becomes -8.
        if (scale < 0.5) {
            sample = sample * 2;
        }
        return sample;
    }

    public static int getSampleLarge() {
        int sample = sampleLarge;
        // Unlike getSampleNone, only the value -1 is doubled here; -2 is returned as is.
        // getSampleTiny never adjusts for scale.
        if (scale < 0.5 && sample == -1) {
            sample = sample * 2;
        }
        return sample;
    }

    public static int getSampleSmall() {
        int sample = sampleSmall;
        if (scale < 0.5 && sample == -1) {
            sample = sample * 2;
        }
        return sample;
    }

    public static int getSampleTiny() {
        int sample = sampleTiny;
        return sample;
    }

    public static String describe() {
        return "Memory: " + DeviceInfo.getMemoryClassMb() + " / " + DeviceInfo.getMaxHeapMb() + ". mm = " + scale;
    }

    public static void logEvent(String event, String message) {
    }

    public static void logBitmapBytes(Bitmap bitmap, String description) {
        long bytes = bitmap.getRowBytes() * bitmap.getHeight();
    }
}
