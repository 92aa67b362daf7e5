/*
 * Holds up to two lip products, lipstick or gloss, for layering. Slot 0 fills first; slot 1 holds
 * a product of the other category or a newer one of slot 0's category. take and peek both prefer
 * slot 1 and fall back to slot 0.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;

public class LipProductSlots {
    private Settings[] slots = new Settings[2];

    public void addLipProduct(Settings product) {
        if (product != null) {
            final ProductType category = product.category;
            // Null products and other categories are ignored.
            if (category == ProductType.LIPSTICK || category == ProductType.LIP_GLOSS) {
                if (slots[0] == null) {
                    slots[0] = product;
                } else if (slots[0].category == category) {
                    // Same category as slot 0: if both slots are full the oldest shifts out, so
                    // [gloss, lipstick] plus gloss gives [lipstick, gloss]; otherwise slot 0 is
                    // replaced.
                    if (slots[1] != null) { // discard the oldest one
                        slots[0] = slots[1];
                        slots[1] = product;
                    } else {
                        slots[0] = product;
                    }
                } else {
                    // A different category always goes to slot 1, replacing whatever was there.
                    slots[1] = product;
                }
            }
        }
    }

    public Settings takeLipProduct() {
        final Settings product;
        if (slots[1] != null) {
            product = slots[1];
            slots[1] = null;
        } else if (slots[0] != null) {
            product = slots[0];
            slots[0] = null;
        } else {
            product = null;
        }
        return product;
    }

    public Settings peekLipProduct() {
        final Settings product;
        if (slots[1] != null) {
            product = slots[1];
        } else if (slots[0] != null) {
            product = slots[0];
        } else {
            product = null;
        }
        return product;
    }
}
