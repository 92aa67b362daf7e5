/*
 * Subcategory filled by MakeupConfig.parse from one entry of a category's subcategory object: its
 * key, display name, enabled flag, subtype order and a map from subtype to index lists.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;
import java.util.HashMap;

public class Subcategory {
    public String key;
    public String name;
    public boolean enabled;
    public ArrayList<String> subtypeOrder = new ArrayList<String>();
    public HashMap<String, ArrayList<Integer>> subtypeOptionMap = new HashMap<String, ArrayList<Integer>>();

    public Subcategory() {
    }

    /**
     * Copies key, name, enabled and the non-null subtypeOrder strings into this object's own list.
     */
    public Subcategory(Subcategory source) {
        key = source.key;
        name = source.name;
        enabled = source.enabled;

        if (source.subtypeOrder != null) {
            for (String s: source.subtypeOrder) {
                if (s != null) {
                    subtypeOrder.add(s);
                }
            }
        }
    }
}
