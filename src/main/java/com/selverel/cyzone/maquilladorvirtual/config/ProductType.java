/*
 * Maps product categories to string keys. fromKey matches case-insensitively, so "LipColor" gives
 * LIPSTICK. NONE is skipped during matching, so an empty, null or unknown key falls back to NONE.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

public enum ProductType
{
    NONE(""),
    FOUNDATION("foundation"),
    POWDER("powder"),
    CONCEALER("concealer"),
    BLUSH("blush"),
    EYESHADOW("eyeshadow"),
    EYELINER("eyeliner"),
    MASCARA("mascara"),
    LIPSTICK("lipcolor"),
    LIP_GLOSS("lipgloss"),
    LIP_LINER("lipliner"),
    COSMIC_LIPSTICK("lipcosmic"),
    BROW("brow");

    public final String key;

    ProductType(String key)
    {
        this.key = key;
    }

    public static ProductType fromKey(String key) {
        for (ProductType type : ProductType.values()) {
            if (type != NONE && type.key.equalsIgnoreCase(key))
                return type;
        }

        return NONE;

    }

}
