/*
 * Reads a JSON array of looks from a file into a list of ProductLine objects, one for each entry
 * that parses. Each entry's scalar fields become the ProductLine's arguments, and parseLook turns
 * each member of its "looklist" object into a ShadeSpec named after that member. Failures are
 * logged and never thrown: a bad entry is skipped, while an unreadable file or a top level that is
 * not a JSON array yields an empty list.
 */
package com.selverel.cyzone.maquilladorvirtual.product.parse;

import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.ShadeSpec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.FileUtils;

public class LookParser {
    /**
     * Returns an empty list, never null, including when file is null.
     */
    public static ArrayList<ProductLine> loadLooks (File file) {
        ArrayList<ProductLine> lines = new ArrayList<> ();

        if (file != null) {
            try {
                // The one-argument readFileToString decodes the file with the platform default
                // charset.
                String data = FileUtils.readFileToString (file);

                JSONArray jsonArray = new JSONArray (data);
                for (int i = 0; i < jsonArray.length (); ++i) {
                    try {
                        JSONObject jsonLine = jsonArray.getJSONObject (i);

                        // lookid, looktype, lookimg and looklist are required, so a missing one
                        // throws and skips the whole entry; lookname alone falls back to an empty
                        // string.
                        String lineID = jsonLine.getString ("lookid");

                        String category = jsonLine.getString ("looktype");
                        String brand = jsonLine.optString ("lookname", "");
                        String title = jsonLine.getString ("lookimg");

                        JSONObject jsonLooks = jsonLine.getJSONObject ("looklist");
                        ArrayList<ShadeSpec> productLines = new ArrayList<> ();

                        Iterator lineIterator = jsonLooks.keys ();
                        while (lineIterator.hasNext ()) {
                            String lineName = (String) lineIterator.next ();

                            // A looklist member that is not an object, or that parseLook rejects,
                            // also throws and drops the entire entry, not just that one shade.
                            ShadeSpec line = parseLook (lineName, jsonLooks.getJSONObject (lineName));
                            productLines.add (line);
                        }

                        lines.add (new ProductLine (lineID, category, brand, title, productLines));
                    } catch (JSONException e) {
                        e.printStackTrace ();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace ();
            } catch (JSONException jsonException) {
                // Per-entry errors are caught inside the loop, so this is reached only when the
                // text is not a JSON array, and the list is still empty.
                jsonException.printStackTrace ();
            }
        }

        return lines;
    }

    private static ShadeSpec parseLook (String name, JSONObject jsonLine) throws JSONException {
        // id, amount, gloss and glitter must each be an array and opt must be an int, or a
        // JSONException reaches loadLooks; the four arrays are copied independently, with no check
        // that their lengths match.
        JSONArray jsonProductKeys = jsonLine.getJSONArray ("id");
        ArrayList<String> ids = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductKeys.length () ; ++i) {
            ids.add (jsonProductKeys.getString (i));
        }

        int opt = jsonLine.getInt ("opt");

        JSONArray jsonProductIntensity = jsonLine.getJSONArray ("amount");
        ArrayList<Integer> intensities = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductIntensity.length () ; ++i)
            intensities.add (jsonProductIntensity.getInt (i));

        JSONArray jsonProductShine = jsonLine.getJSONArray ("gloss");
        ArrayList<Integer> shines = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductShine.length () ; ++i)
            shines.add (jsonProductShine.getInt (i));

        JSONArray jsonProductGlitter = jsonLine.getJSONArray ("glitter");
        ArrayList<Integer> glitters = new ArrayList<> ();
        for (int i = 0 ; i < jsonProductGlitter.length () ; ++i)
            glitters.add (jsonProductGlitter.getInt (i));

        return new ShadeSpec (name, ids, opt, intensities, shines, glitters);
    }
}
