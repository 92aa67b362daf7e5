/*
 * Mutable category entry whose Subcategory constructor copies key, name and enabled, leaving the
 * options list empty.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;

public class CategoryItem {
        public String name;
        public String key;
        public boolean enabled;
        public ArrayList<Option> options = new ArrayList<Option>();

        public CategoryItem() {
        }

        public CategoryItem(Subcategory item) {
            key = item.key;
            name = item.name;
            enabled = item.enabled;
        }
    }
