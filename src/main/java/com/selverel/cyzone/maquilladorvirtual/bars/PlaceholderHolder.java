/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

public class PlaceholderHolder
{
}
