package com.selverel.cyzone.maquilladorvirtual.product.parse;

import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.ShadeSpec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.a.f;
import org.a.g;
import org.a.i;
import org.apache.commons.io.FileUtils;

/**
 * Reads looks from a JSON array file into ProductLine objects. A null file or an unreadable file
 * gives an empty list.
 */
public class LookParser {
    public static ArrayList<ProductLine> loadLooks (File file) {
        ArrayList<ProductLine> lines = new ArrayList<> ();

        if (file != null) {
            try {
                String data = FileUtils.readFileToString (file);

                f jsonArray = new f (data);
                for (int i = 0; i < jsonArray.a (); ++i) {
                    // A malformed look is skipped with its stack trace printed, so one bad entry
                    // does not discard the others.
                    try {
                        i jsonLine = jsonArray.f (i);

                        String lineID = jsonLine.h ("lookid");

                        String category = jsonLine.h ("looktype");
                        // Only lookname has a fallback of "", so the other fields are needed for
                        // the entry to be kept.
                        String brand = jsonLine.a ("lookname", "");
                        String title = jsonLine.h ("lookimg");

                        i jsonLooks = jsonLine.f ("looklist");
                        ArrayList<ShadeSpec> productLines = new ArrayList<> ();

                        Iterator lineIterator = jsonLooks.a ();
                        // Shades are added in the iteration order of the looklist object's keys.
                        // Each key becomes that shade's name.
                        while (lineIterator.hasNext ()) {
                            String lineName = (String) lineIterator.next ();

                            ShadeSpec line = parseLook (lineName, jsonLooks.f (lineName));
                            productLines.add (line);
                        }

                        lines.add (new ProductLine (lineID, category, brand, title, productLines));
                    } catch (g e) {
                        e.printStackTrace ();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace ();
            } catch (g jsonException) {
                // A failure in the top-level array keeps the looks already added before the
                // failure.
                jsonException.printStackTrace ();
            }
        }

        return lines;
    }

    /**
     * Builds one shade from its JSON object. A missing or mistyped id, opt, amount, gloss or
     * glitter entry throws, and the caller then drops the whole look.
     */
    private static ShadeSpec parseLook (String name, i jsonLine) throws g {
        f jsonProductKeys = jsonLine.e ("id");
        ArrayList<String> ids = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductKeys.a () ; ++i) {
            ids.add (jsonProductKeys.h (i));
        }

        int opt = jsonLine.d ("opt");

        f jsonProductIntensity = jsonLine.e ("amount");
        ArrayList<Integer> intensities = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductIntensity.a () ; ++i)
            intensities.add (jsonProductIntensity.d (i));

        f jsonProductShine = jsonLine.e ("gloss");
        ArrayList<Integer> shines = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductShine.a () ; ++i)
            shines.add (jsonProductShine.d (i));

        f jsonProductGlitter = jsonLine.e ("glitter");
        ArrayList<Integer> glitters = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductGlitter.a () ; ++i)
            glitters.add (jsonProductGlitter.d (i));

        // The four lists are built independently, so their lengths are not checked against each
        // other.
        return new ShadeSpec (name, ids, opt, intensities, shines, glitters);
    }
}
