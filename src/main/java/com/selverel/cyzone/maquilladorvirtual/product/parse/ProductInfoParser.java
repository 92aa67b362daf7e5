/*
 * Loads product text records from a CSV file into TextSet objects through CsvReader, with this
 * class acting as the row handler. loadProductInfos builds the column list from the enum, and
 * handleRow resolves each enum column to its index in the row. It then copies the cell into one of
 * four TextSet slots: prodid, prodname, desc and product_path go to value1 through value4. A row
 * that lacks any of the four columns raises MISSING_COLUMNS instead of being skipped.
 */
package com.selverel.cyzone.maquilladorvirtual.product.parse;

import com.selverel.cyzone.maquilladorvirtual.config.TextSet;
import com.selverel.cyzone.maquilladorvirtual.utils.csv.ColumnSpec;
import com.selverel.cyzone.maquilladorvirtual.utils.csv.CsvReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ProductInfoParser implements CsvReader.RowHandler {
    public final static String TAG = ProductInfoParser.class.getSimpleName ();


    ///////////////////// Data Types ///////////////////////////

    public enum ProductInfoColumn {
        PRODID ("prodid"),
        PRODNAME ("prodname"),
        DESC ("desc"),
        PRODPATH ("product_path");

        /**
         * The same ColumnSpec instance is placed in the array passed to CsvReader and is used as
         * the key handleRow looks up in keyIndexes.
         */
        public final ColumnSpec columnSpec;

        ProductInfoColumn (final String key) {
            this (key, false);
        }

        // Localized columns are looked up with the device country suffix first, then with "global".
        ProductInfoColumn (final String key, final boolean localized) {
            if (localized) {
                String country = Locale.getDefault().getCountry();
                columnSpec = new ColumnSpec(key + country, key + "global");
            } else
                columnSpec = new ColumnSpec(key);
        }
    }

    public ArrayList<TextSet> loadProductInfos (File infoFile) {
        // Slots are filled by ordinal. handleRow assigns fields by constant, not by position, so
        // reordering the constants changes only the order of specs handed to CsvReader.
        ColumnSpec [] columns = new ColumnSpec[ProductInfoColumn.values().length];
        for (ProductInfoColumn column : ProductInfoColumn.values())
            columns [column.ordinal()] = column.columnSpec;

        ArrayList<TextSet> infos = new ArrayList<>();
        try {
            CsvReader.read(infoFile, columns, this, infos);
        } catch (CsvReader.CsvException e) {
            e.printStackTrace();
            // A failed read returns an empty list rather than the rows gathered before the error.
            infos.clear();
        }

        return infos;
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


        TextSet prodInfo = new TextSet ();
        for (ProductInfoColumn column : ProductInfoColumn.values ()) {
            Integer index = keyIndexes.get (column.columnSpec);
            // An index past the end of the row, such as 5 for a row of 4 cells, is treated like an
            // absent column, so short rows fail the same way.
            if (index == null || index < 0 || index >= row.length) {
                throw new CsvReader.CsvException (CsvReader.CsvError.MISSING_COLUMNS, " in Column " + column.columnSpec.name);
            }

            String val = row[index];
            try {
                switch (column) {
                    case PRODID:
                        prodInfo.value1 = val;
                        break;

                    case PRODNAME:
                        prodInfo.value2 = val;
                        break;

                    case DESC:
                        prodInfo.value3 = val;
                        break;

                    case PRODPATH:
                        prodInfo.value4 = val;
                        break;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return;
            }
        }

        values.add(prodInfo);
    }

}
