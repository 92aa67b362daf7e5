/*
 * Groups product types into sets that share a group. groupOf scans the constants in declaration
 * order and returns the first set containing the type, so LIP_GLOSS gives LIPSTICK_SET. A null
 * type, or one in no set such as NONE, gives NULL_SET.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.EnumSet;

public enum ProductGroup
{
    LIPSTICK_SET(EnumSet.of(ProductType.LIPSTICK, ProductType.LIP_GLOSS)),
    LIPLINER_SET(EnumSet.of(ProductType.LIP_LINER)),
    COSMIC_LIPSTICK_SET(EnumSet.of(ProductType.COSMIC_LIPSTICK)),
    BLUSH_SET(EnumSet.of(ProductType.BLUSH)),
    FOUNDATION_SET(EnumSet.of(ProductType.FOUNDATION)),
    POWDER_SET(EnumSet.of(ProductType.POWDER)),
    CONCEALER_SET(EnumSet.of(ProductType.CONCEALER)),
    EYELINER_SET(EnumSet.of(ProductType.EYELINER)),
    MASCARA_SET(EnumSet.of(ProductType.MASCARA)),
    EYESHADOW_SET(EnumSet.of(ProductType.EYESHADOW)),
    BROW_SET(EnumSet.of(ProductType.BROW)),
    NULL_SET(EnumSet.noneOf(ProductType.class));

    public final EnumSet<ProductType> types;

    ProductGroup(EnumSet<ProductType> types) {
        this.types = types;
    }

    public static ProductGroup groupOf(ProductType type) {
        if (type != null) {
            for (ProductGroup group : ProductGroup.values()) {
                if (group.types.contains(type)) {
                    return group;
                }
            }
        }
        return NULL_SET;
    }
}
