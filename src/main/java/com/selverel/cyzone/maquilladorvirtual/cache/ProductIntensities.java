/*
 * Keeps a makeup intensity for each product type and integer key, stored between 0.5 and 1.5.
 * Setters take a 0..1 value and map it linearly into that range, and getNormalizedIntensity maps
 * it back. Keys that are missing read as the base value of 1.0.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import com.selverel.cyzone.maquilladorvirtual.config.Placement;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

public class ProductIntensities {
    // Intensity range
    private static final float MIN_INTENSITY = 0.5f;
    private static final float MAX_INTENSITY = 1.5f;
    /**
     * Range width of 1.0, also used as the default stored intensity, which normalizes to 0.5.
     */
    private static final float BASE_INTENSITY = MAX_INTENSITY - MIN_INTENSITY;

    /**
     * Intensity per product type, keyed by orientation; between MIN_INTENSITY and MAX_INTENSITY.
     */
    private EnumMap<ProductType, HashMap<Integer, Float>> intensityMap = new EnumMap<>(ProductType.class);

    public ProductIntensities() {
        // Initialize map
        for (ProductType productType : ProductType.values()) {
            intensityMap.put(productType, createIntensityMap(productType));
        }
    }

    private HashMap<Integer, Float> createIntensityMap(ProductType productType) {
        final HashMap<Integer, Float> map = new HashMap<>();
        // Each type starts with key 0 only; other keys fall back to BASE_INTENSITY in
        // getIntensity.
        map.put(0, BASE_INTENSITY);
        return map;
    }

    public void setIntensity(ProductType productType, int orientation, float value) {
        if (productType != null) {
            // Input is clamped to 0..1 and then scaled, so 0.3 becomes 0.8, -2 becomes 0.5 and 4
            // becomes 1.5.
            float clamped = MIN_INTENSITY + Math.min(BASE_INTENSITY, Math.max(0f, value)) * BASE_INTENSITY;
            intensityMap.get(productType).put(orientation, Math.max(MIN_INTENSITY, Math.min(MAX_INTENSITY, clamped)));
        }
    }

    public float getIntensity(ProductType productType, int orientation) {
        float intensity = BASE_INTENSITY;
        if (productType != null) {
            // Every type gets a map at construction and reset, so for a non-null type this lookup
            // never yields a null map.
            Float i = intensityMap.get(productType).get(orientation);
            intensity = i != null ? i : BASE_INTENSITY;
        }
        return intensity;
    }

    public float getNormalizedIntensity(ProductType productType, int orientation) {
        // Inverse of the setter mapping, e.g. a stored 1.2 gives 0.7.
        return (getIntensity(productType, orientation) - MIN_INTENSITY) / BASE_INTENSITY;
    }

    public void resetIntensities() {
        // Reset the map
        for (ProductType productType : ProductType.values()) {
            intensityMap.put(productType, createIntensityMap(productType));
        }
    }

    public void loadFromProducts(ArrayList<Placement> placements) {
        if (placements != null) {
            for (Placement placement : placements) {
                final Settings product = placement.product;
                final int position = placement.strength;
                if (product != null && product.category != null) {
                    final HashMap<Integer, Float> intensities = intensityMap.get(product.category);
                    // maxStrength is read on a 0..10 scale, so 7 gives 1.2; the result is stored
                    // under the placement's strength value as the key.
                    float clamped = MIN_INTENSITY + Math.min(BASE_INTENSITY, Math.max(0f, ((float) product.maxStrength) / 10f)) * BASE_INTENSITY;
                    intensities.put(position, clamped);
                }

            }


        }
    }
}
