/*
 * Fixed description of a product line with its key, name, brand, image URL and shades; the shades
 * list is stored as passed, without a copy.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;

public class ProductLine {
    public final String key;
    public final String lineName;
    public final String lineBrand;
    public final String imageUrl;
/** <p>The shades of this product line.</p>*/
    public final ArrayList<ShadeSpec> shades;

    public ProductLine(String key, String name, String brand, String imageUrl, ArrayList<ShadeSpec> shades)
    {
        this.key = key;
        this.lineName = name;
        this.lineBrand = brand;
        this.imageUrl = imageUrl;
        this.shades = shades;
    }
}
