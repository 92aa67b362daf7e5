/*
 * A draft made from a look takes its title and notes and sets done from its featured flag; steps
 * starts empty in both constructors.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;

public class LookDraft
{
    public String title;
    public String notes;
    public ArrayList<CategoryItem> steps;

    public boolean done;

    public LookDraft() {
        steps = new ArrayList<>();
        done = false;
    }

    public LookDraft(Look look) {
        steps = new ArrayList<>();
        this.title = look.title;
        this.notes = look.notes;
        this.done = look.featured;
    }
}
