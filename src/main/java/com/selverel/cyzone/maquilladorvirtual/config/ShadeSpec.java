package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;

/**
 * Describes one shade. The lists are stored as given, not copied, so later changes by the caller
 * show up here.
 */
public class ShadeSpec {
    /** <p>The title of the shade.</p>*/
    public final String shadeName;
    /** <p>The names of the shade's colors.</p>*/
    public final ArrayList<String> colorNames;
    /** <p>The number of colors for this shade.</p>*/
    public final int count;
    public final ArrayList<Integer> keyframes;
    public final ArrayList<Integer> weights;
    public final ArrayList<Integer> flags;

    public ShadeSpec(String shadeName, ArrayList<String> colorNames, int count, ArrayList<Integer> keyframes, ArrayList<Integer> weights, ArrayList<Integer> flags)
    {
        this.shadeName = shadeName;
        this.colorNames = colorNames;
        this.count = count;
        this.keyframes = keyframes;
        this.weights = weights;
        this.flags = flags;
    }
}
