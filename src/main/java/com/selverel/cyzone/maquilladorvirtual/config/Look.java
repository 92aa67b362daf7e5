/*
 * Holds a makeup look: its title and notes, its Subcategory layers, its published and featured
 * flags, its tags and its alias IDs. The copy constructor builds new lists in which each layer
 * goes through Subcategory's copy constructor, while tag and alias strings are shared. Null
 * entries are dropped and a null list in the source becomes an empty one, so tags ["a", null, "b"]
 * copy as ["a", "b"].
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import java.util.ArrayList;

public class Look{
    /** <p>The title of the look.</p>*/
    public String title;
    /** <p>Notes about the look.</p>*/
    public String notes;
    /** <p>Layers of the look structure.</p>*/
    public ArrayList<Subcategory> layers;
    public boolean published;
    public boolean featured;
    /** <p>Tags for searching, filtering and organizing looks.</p>*/
    public ArrayList<String> tags;
    /** <p>List of alias IDs.</p>*/
    public ArrayList<String> aliases;

    public Look() {
        layers = new ArrayList<>();
        tags = new ArrayList<>();
        aliases = new ArrayList<>();
    }

    public Look(Look another) {
        this.title = another.title;
        this.notes = another.notes;
        this.published = another.published;
        this.featured = another.featured;
        this.layers = new ArrayList<>();
        this.tags = new ArrayList<>();
        this.aliases = new ArrayList<>();

        if (another.layers != null) {
            for (Subcategory entry : another.layers) {
                if (entry != null) {
                    this.layers.add(new Subcategory(entry));
                }
            }
        }
        if (another.tags != null) {
            for (String entry : another.tags) {
                if (entry != null) {
                    this.tags.add(entry);
                }
            }
        }
        if (another.aliases != null) {
            for (String entry : another.aliases) {
                if (entry != null) {
                    this.aliases.add(entry);
                }
            }
        }
    }


}
