/*
 * Four optional strings; the copy constructor accepts a null source, leaving every value null, and
 * otherwise copies all four references.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

public class TextSet {
    public String value1 = null;
    public String value2 = null;
    public String value3 = null;
    public String value4 = null;

    public TextSet() {

    }

    public TextSet(TextSet other) {
        if (other != null) {
            value1 = other.value1;
            value2 = other.value2;
            value3 = other.value3;
            value4 = other.value4;
        }
    }
}
