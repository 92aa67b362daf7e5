/*
 * Holds one makeup color layer as plain public fields: a primary RGB color plus optional
 * alternate, light and dark colors, each with weight, strength, blend or bias values, and four
 * integer slots. The setters unpack packed ARGB ints into channels and raise the matching has
 * flag, for alt only when the color is not black. copy and copyTo duplicate every field, so a new
 * field must be added to copyTo or copies will carry constructor defaults instead.
 */
package com.selverel.libs.gpuimagemakeup.util;

import android.graphics.Color;

/**
 * ColorLayer is a Data holder for values needed to render
 * a color applied to an image.
 */
public class ColorLayer
{
    public int red;
    public int green;
    public int blue;

    /**
     * Starts false, and no setter here changes it; only direct assignment or copyTo does.
     */
    public boolean enabled;

    public int altRed;
    public int altGreen;
    public int altBlue;
    /**
     * Each has flag records whether its color was set; the channel fields stay 0 until then.
     */
    public boolean hasAlt;

    public int lightRed;
    public int lightGreen;
    public int lightBlue;
    public boolean hasLight;

    public int darkRed;
    public int darkGreen;
    public int darkBlue;
    public boolean hasDark;

    public float primaryWeight;
    public float altStrength;
    public float altWeight;
    public float altBias;
    
    public float lightWeight;
    public float lightStrength;
    public float primaryStrength;
    public float altBlend;
    public float lightBlend;
    public float darkBlend;

    public float darkWeight;
    public float darkStrength;
    public float darkBias;
    public float darkExtra;

    public int  slot1;

    public int  slot2;

    public int  slot3;
    public int  slot4;

    /**
     * Black primary with primaryWeight 1, lightWeight 0 and primaryStrength 0.
     */
    public ColorLayer() {
        this( 0, 0, 0, 1f,0f,0f);
    }

    /*
     * Primary color data
     *
     */
    public ColorLayer( int r, int g, int b,
                       float primaryBlend, float lightBlend, float primaryStrength) {
        this.red = r;
        this.green = g;
        this.blue = b;

        // primaryBlend fills primaryWeight and lightBlend fills lightWeight, not the lightBlend
        // field.
        this.primaryWeight = primaryBlend;
        this.lightWeight = lightBlend;

        this.primaryStrength = primaryStrength;

        enabled = false;

        hasAlt = false;
        hasLight = false;
        hasDark = false;

        // Dark values default to 1 while the remaining alt and light factors stay at Java's 0.
        darkWeight = 1f;
        darkStrength = 1f;
        darkBias = 1f;
        darkExtra = 1f;
    }

    /**
     * Color.red, green and blue extract channels from the packed int; alpha is dropped here and in
     * the other color setters.
     */
    public void setPrimaryColor(int color) {
        this.red = Color.red(color);
        this.green = Color.green(color);
        this.blue = Color.blue(color);
    }

    public void setAltColor(int color) {
        this.altRed = Color.red(color);
        this.altGreen = Color.green(color);
        this.altBlue = Color.blue(color);

        // Black means no alternate color: 0xFF000000 gives hasAlt false, unlike the light and dark
        // setters, which set their flag for any value.
        hasAlt = (this.altRed != 0 || this.altGreen != 0 || this.altBlue != 0);
    }

    public void setLightColor(int color) {
        this.lightRed = Color.red(color);
        this.lightGreen = Color.green(color);
        this.lightBlue = Color.blue(color);

        this.hasLight = true;
    }

    public void setDarkColor(int color) {
        this.darkRed = Color.red(color);
        this.darkGreen = Color.green(color);
        this.darkBlue = Color.blue(color);

        this.hasDark = true;
    }

    /**
     * The weight goes to primaryStrength here, but to the Blend fields in the alt, light and dark
     * variants.
     */
    public void setPrimaryColorWeight(int color, float weight) {
        setPrimaryColor(color);
        this.primaryStrength = weight;
    }

    public void setAltColorWeight(int color, float weight) {
        setAltColor(color);
        this.altBlend = weight;
    }

    public void setLightColorWeight(int color, float weight) {
        setLightColor(color);
        this.lightBlend = weight;
    }

    public void setDarkColorWeight(int color, float weight) {
        setDarkColor(color);
        this.darkBlend = weight;
    }

    /**
     * Keys 1 to 4 pick a slot; any other key is ignored.
     */
    public void setSlotValue(int key, int value)
    {
        switch (key){
            case 1: this.slot1 = value; break;
            case 2: this.slot2 = value; break;
            case 3: this.slot3 = value; break;
            case 4: this.slot4 = value; break;
        }
    }

    /**
     * Starts from the default constructor, then copyTo overwrites every field, so no defaults
     * survive.
     */
    public ColorLayer copy(){
        ColorLayer copy = new ColorLayer();
        copyTo(copy);
        return copy;
    }

    public void copyTo(ColorLayer other)
    {
        // A null target is ignored rather than throwing.
        if(other == null) return;

        other.red = red;
        other.green = green;
        other.blue = blue;

        other.enabled = enabled;

        other.altRed = altRed;
        other.altGreen = altGreen;
        other.altBlue = altBlue;
        other.hasAlt = hasAlt;

        other.lightRed = lightRed;
        other.lightGreen = lightGreen;
        other.lightBlue = lightBlue;
        other.hasLight = hasLight;

        other.darkRed = darkRed;
        other.darkGreen = darkGreen;
        other.darkBlue = darkBlue;
        other.hasDark = hasDark;

        other.primaryWeight = primaryWeight;
        other.altStrength = altStrength;
        other.altWeight = altWeight;
        other.altBias = altBias;

        other.lightWeight = lightWeight;
        other.lightStrength = lightStrength;

        other.primaryStrength = primaryStrength;
        other.altBlend = altBlend;
        other.lightBlend = lightBlend;
        other.darkBlend = darkBlend;

        other.darkWeight = darkWeight;
        other.darkStrength = darkStrength;
        other.darkBias = darkBias;
        other.darkExtra = darkExtra;

        other.slot1 = slot1;
        other.slot2 = slot2;
        other.slot3 = slot3;
        other.slot4 = slot4;
    }
}
