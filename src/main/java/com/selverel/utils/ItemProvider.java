/*
 * Contract for fetching the item at a position from a given adapter.
 */
package com.selverel.utils;

public interface ItemProvider {

    Object get(Object adapter, int position);

}
