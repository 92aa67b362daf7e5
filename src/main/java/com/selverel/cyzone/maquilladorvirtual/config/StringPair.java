/*
 * Key and value strings fixed at construction, either possibly null.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

public class StringPair {
        public final String key;
        public final String value;

        public StringPair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
