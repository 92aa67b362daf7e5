/*
 * Tracks an integer level for each product type, starting at 0, and calls a weakly held listener
 * each time a level is set. When levels are loaded from placements, each placement's position
 * becomes the level of its category. For eyeshadow, the level indexes a step table that gives the
 * step value, and the largest table entry is the maximum.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import com.selverel.cyzone.maquilladorvirtual.config.Placement;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;

public class ProductLevels {
    // Default level and eyeshadow step per level
    private static final int DEFAULT_LEVEL = 0;
    /**
     * Indexed by eyeshadow level, so levels 0 to 3 give steps 1, 2, 4 and 2; any other level gives
     * 1.
     */
    private static final int[] EYESHADOW_STEPS = { 1, 2, 4, 2 };

    // Tell any listeners that the level has changed
    public interface LevelListener {
        /**
         * Tell the listener that a product level was set.
         *
         * @param product The product whose level was set.
         */
        void onLevelChanged(ProductType product);
    }

    private WeakReference<LevelListener> listenerRef = new WeakReference<>(null);

    private EnumMap<ProductType, Integer> levels = new EnumMap<>(ProductType.class);

    public ProductLevels(LevelListener listener) {
        this.listenerRef = new WeakReference<>(listener);

        for (ProductType product : ProductType.values()) {
            levels.put(product, defaultLevel(product));
        }
    }

    public void reapplyLevels() {
        for (ProductType product : ProductType.values()) {
            // Goes through setLevel, so the listener is notified once per product type.
            setLevel(product, defaultLevel(product));
        }
    }

    public void loadFromProducts(ArrayList<Placement> placements) {
        if (placements != null) {
            for (Placement placement : placements) {
                if (placement != null && placement.product != null && placement.product.category != null) {
                    // A later placement of the same category overwrites an earlier one, and each
                    // one notifies the listener.
                    setLevel(placement.product.category, placement.position);
                }
            }
        }
    }

    public int getLevel(ProductType product) {
        // A null type reads as the default level; each non-null type has an entry from
        // construction, so unboxing never meets null.
        return (product == null) ? defaultLevel(product) : levels.get(product);
    }

    public void setLevel(ProductType product, int level) {
        if (product != null) {
            // Any int is stored; a level outside the step table only makes getStepValue return 1.
            levels.put(product, level);
            final LevelListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLevelChanged(product);
            }
        }
    }

    public int getStepValue(ProductType product) {
        if (product == ProductType.EYESHADOW) {
            final int level = getLevel(product);
            if (level >= 0 && level < EYESHADOW_STEPS.length) {
                return EYESHADOW_STEPS[level];
            }
        }
        return 1;
    }

    public int getMaxStepValue(ProductType product) {
        int maxVal = 1;
        if (product == ProductType.EYESHADOW) {
            for (int step : EYESHADOW_STEPS) {
                // With this table the result is 4 for eyeshadow; other types get 1.
                maxVal = Math.max(maxVal, step);
            }
        }
        return maxVal;
    }

    // Each product has a default level that should be used when it is initially selected.
    public static int defaultLevel(ProductType product) {
        // The type is not consulted; every type starts at DEFAULT_LEVEL.
        return DEFAULT_LEVEL;
    }
}
