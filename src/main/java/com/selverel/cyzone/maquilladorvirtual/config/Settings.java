package com.selverel.cyzone.maquilladorvirtual.config;

/**
 * Settings for one product; the copy constructor below must be updated whenever a field is added.
 */
public class Settings {
    /** <p>The title of the product.</p>*/
        public String title = null;
/** <p>The category of the product.</p>*/
        public ProductType category = ProductType.NONE;
/** <p>Short name of the product.</p>*/
        public String name = null;
/** <p>Brand name.</p>*/
        public String brand = null;
/** <p>Shade name of the product.</p>*/
        public String shade = null;
/** <p>Finish of the shade.</p>*/
        public String finish = null;
/** <p>Whether the product has shimmer.</p>*/
        public boolean shimmer = false;
/** <p>Texture of the product.</p>*/
        public String texture = null;
        /**
         * Starts at 0; no range is enforced here.
         */
        public int intensity = 0;
/** <p>Path to the image file.</p>*/
        public String imagePath = null;
/** <p>Path to the thumbnail file.</p>*/
        public String thumbnailPath = null;
        /**
         * Like the other paths, stays null until it is set.
         */
        public String maskPath = null;
        /**
         * Width and height start at 0 until they are set.
         */
        public int width = 0;
        public int height = 0;
/** <p>Description of the product.</p>*/
        public String description = null;
        public int opacity = 0;
/** <p>Color as a hex string.</p>*/
        public String colorHex = null;
        public int order = 0;
/** <p>The max strength of this product.</p>*/
        public int maxStrength = 10;
        /**
         * Visible and locked both start false.
         */
        public boolean visible = false;

        public boolean locked = false;

/** <p>Tags for searching, filtering and organizing products.</p>*/
        public String tag = "";

    public Settings(){}

    /**
     * A null source leaves every field at its default. All copies are shallow, but the fields are
     * strings, primitives or an enum value.
     */
    public Settings(Settings another) {
        if (another != null) {
            this.title = another.title;
            this.category = another.category;
            this.name = another.name;
            this.brand = another.brand;
            this.shade = another.shade;
            this.finish = another.finish;
            this.shimmer = another.shimmer;
            this.texture = another.texture;
            this.intensity = another.intensity;
            this.imagePath = another.imagePath;
            this.thumbnailPath = another.thumbnailPath;
            this.maskPath = another.maskPath;
            this.width = another.width;
            this.height = another.height;
            this.description = another.description;
            this.opacity = another.opacity;
            this.colorHex = another.colorHex;
            this.order = another.order;
            this.maxStrength = another.maxStrength;
            this.visible = another.visible;
            this.locked = another.locked;
            this.tag = another.tag;
        }
    }
}
