package com.selverel.cyzone.maquilladorvirtual.config;

/**
 * Links a product to its position and strength; the product is held by reference, not copied.
 */
public class Placement {
    /** <p>Reference to the product.</p>*/
    public Settings product;
    /** <p>Order of the product.</p>*/
    public int position;
    /** <p>Strength of the product.</p>*/
    public int strength;

    public Placement(Settings product, int position, int strength) {
        this.product = product;
        this.position = position;
        this.strength = strength;
    }
}
