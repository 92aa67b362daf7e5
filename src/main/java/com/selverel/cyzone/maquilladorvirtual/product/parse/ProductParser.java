/*
 * Loads product settings from a CSV file into Settings objects through CsvReader, with this class
 * as the row handler. loadProducts picks a country code, builds one ColumnSpec for each
 * ProductColumn into the columnSpecs field, and then runs the read. handleRow reads that field, so
 * it depends on loadProducts having set it up for the current file. For each row, every column's
 * cell is copied or converted into a Settings field. A missing column throws, while a number that
 * fails to parse or a colour with fewer than three parts drops that row without throwing.
 */
package com.selverel.cyzone.maquilladorvirtual.product.parse;

import android.graphics.Color;
import android.text.TextUtils;

import com.selverel.cyzone.maquilladorvirtual.cache.CountryLocator;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.utils.csv.ColumnSpec;
import com.selverel.cyzone.maquilladorvirtual.utils.csv.CsvReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductParser implements CsvReader.RowHandler {
    public final static String TAG = ProductParser.class.getSimpleName ();

    /**
     * Indexed by ProductColumn ordinal; handleRow maps position i back to
     * ProductColumn.values()[i], so the array and the enum must stay in the same order.
     */
    private ColumnSpec [] columnSpecs = new ColumnSpec [ProductColumn.values ().length];

    public ArrayList<Settings> loadProducts (File file, CountryLocator countryLocator) {
        String countryCode = "global";
        if (countryLocator != null)
            countryCode = countryLocator.countryCode;
        if (countryCode == null)
            countryCode = "global";

        // A null locator or a null code becomes "global", and the result is lowercased, so a
        // locator code of "PE" becomes "pe".
        countryCode = countryCode.toLowerCase ();

        // Localized columns are looked up with the country suffix first, then with "global".
        columnSpecs = new ColumnSpec [ProductColumn.values ().length];
        for (ProductColumn column : ProductColumn.values ()) {
            // Only COUNTRY and ENABLE are localized. With code "pe", COUNTRY gets primary name
            // "country_pe" and fallback "country_global", while a plain column such as gloss gets
            // "gloss" for both names.
            columnSpecs [column.ordinal ()] = new ColumnSpec (column.columnName + (column.localized ? countryCode : ""),
                                                              column.columnName + (column.localized ? "global" : ""));
        }

        ArrayList<Settings> products = new ArrayList<> ();
        try {
            CsvReader.read (file, columnSpecs, this, products);
        } catch (CsvReader.CsvException e) {
            e.printStackTrace ();
            // A failed read returns an empty list rather than the rows collected before the error.
            products.clear ();
        }

        return products;
    }

    @Override
    public void handleRow (int lineNumber,
                           String [] row,
                           HashMap < ColumnSpec , Integer > keyIndexes,
                           ArrayList values) throws CsvReader.CsvException {
        if (row == null)
            throw new CsvReader.CsvException (CsvReader.CsvError.INVALID_ROW);
        if (keyIndexes == null)
            throw new CsvReader.CsvException (CsvReader.CsvError.MISSING_COLUMNS);

        // Each row gets a new Settings, and fields whose cells are blank keep whatever value the
        // constructor gave them.
        Settings settings = new Settings ();
        for (int i = 0 ; i < columnSpecs.length ; ++i) {
            Integer index = keyIndexes.get (columnSpecs [i]);

            ProductColumn column = ProductColumn.values () [i];
            if (index == null || index < 0 || index >= row.length) {
                throw new CsvReader.CsvException (CsvReader.CsvError.MISSING_COLUMNS, " in Column " + columnSpecs [i].name);
            }

            String value = row [index];
            try {
                switch (column) {
                    case MF_ID:
                        settings.title = value;
                        break;

                    case PRODID:
                        settings.thumbnailPath = value;
                        break;

                    case CATEGORY:
                        settings.category = ProductType.fromKey (value);
                        break;

                    case NAME:
                        settings.imagePath = value;
                        break;

                    case SHADE:
                        settings.maskPath = value;
                        break;

                    case SUBTYPE:
                        settings.name = value;
                        break;

                    case MOBIMG0:
                        settings.brand = value;
                        break;

                    case MOBIMG1:
                        settings.shade = value;
                        break;

                    case MOBIMG2:
                        settings.finish = value;
                        break;

                    case GLITTER:
                        // Empty numeric cells are skipped and leave the default in place; text
                        // that is not an integer throws NumberFormatException and drops the row.
                        if (value != null && ! value.isEmpty ())
                            settings.width = Integer.valueOf (value);
                        break;

                    case GLOSS:
                        if (value != null && ! value.isEmpty ())
                            settings.height = Integer.valueOf (value);
                        break;

                    case VENDORURL:
                        settings.description = value;
                        break;

                    case SHADENUM:
                        if (value != null && ! value.isEmpty ())
                            settings.opacity = Integer.valueOf (value);
                        break;

                    case COUNTRY:
                        settings.colorHex = value;
                        break;

                    case INTENSITY:
                        if (value != null && ! value.isEmpty ())
                            settings.order = Integer.valueOf (value);
                        break;

                    case EYELINERSP:
                        if (value != null && ! value.isEmpty ())
                            settings.visible = Integer.valueOf (value) == 1;
                        break;

                    case OUTSTANDING:
                        if (!TextUtils.isEmpty(value))
                            settings.shimmer = Integer.valueOf(value) == 1;
                        else
                            settings.shimmer = false;
                        break;

                    case ENABLE:
                        if (value != null && ! value.isEmpty ())
                            settings.locked = Integer.valueOf (value) == 1;
                        break;

                    case EXTRA_PARAMS:
                        settings.tag = value;
                        break;

                    case COLOR:
                        // "r,g,b" with an optional fourth alpha component; rows with fewer parts are dropped
                        String [] comps = value.split (",");
                        if (comps.length >= 3) {
                            int alpha = 0xff;
                            if (comps.length > 3)
                                alpha = Integer.valueOf (comps[3].trim ());

                            int red = Integer.valueOf (comps[0].trim ());
                            int green = Integer.valueOf (comps[1].trim ());
                            int blue = Integer.valueOf (comps[2].trim ());

                            // For "255, 128, 0" there is no fourth part, so alpha stays 0xff and
                            // Color.argb packs the colour as 0xFFFF8000; "10,20,30,128" gives
                            // alpha 128.
                            settings.intensity = Color.argb (alpha, red, green, blue);
                        } else
                            return;
                        break;

                    case SWATCH:
                        settings.texture = value;
                        break;
                }

            } catch (NumberFormatException e) {
                // Any number that fails to parse ends the row before values.add, and the method
                // returns normally, so that product is left out without an error reaching the
                // caller.
                e.printStackTrace ();
                return;
            }
        }

        values.add (settings);
    }


    ///////////////////// Enums ///////////////////////////

    public enum ProductColumn {
        MF_ID ("mf_id"),
        CATEGORY ("category"),
        SUBTYPE ("subtype"),
        MOBIMG0 ("mobimg0"),
        MOBIMG1 ("mobimg1"),
        MOBIMG2 ("mobimg2"),
        OUTSTANDING ("outstanding"),
        SWATCH ("swatch"),
        COLOR ("rgb"),
        NAME ("name"),
        PRODID ("prodid"),
        SHADE ("shade"),
        GLITTER ("glitter"),
        GLOSS ("gloss"),
        VENDORURL ("vendorurl"),
        SHADENUM ("shadenum"),
        COUNTRY ("country_", true),
        INTENSITY ("intensity"),
        EYELINERSP ("eyelinersp"),
        ENABLE ("enable_", true),
        EXTRA_PARAMS ("extras");

        /**
         * Base header text; loadProducts appends the country code or "global" to it only when
         * localized is true.
         */
        public final String columnName;
        public final boolean localized;

        ProductColumn (final String columnName) {
            this (columnName, false);
        }

        ProductColumn (final String columnName, boolean isLocalized) {
            localized = isLocalized;
            this.columnName = columnName;
        }
    }
}
