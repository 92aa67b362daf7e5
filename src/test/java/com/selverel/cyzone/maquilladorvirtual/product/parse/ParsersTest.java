/*
 * Feeds small CSV and JSON files to ProductParser, ProductInfoParser and LookParser and checks
 * their per-country column lookup, quoted-field handling, and rejection of bad rows, incomplete
 * files and malformed looks. write() puts each input in a temporary file. row() builds product
 * rows that match HEADER, varying only the title, rgb, glitter and extras fields.
 */
package com.selverel.cyzone.maquilladorvirtual.product.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.selverel.cyzone.maquilladorvirtual.cache.CountryLocator;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.config.ShadeSpec;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest
{
    private static final File COLORS = new File("stubs/data/colors.csv");
    /**
     * 21 columns; every row built by row() must give the same count, or the parser rejects it.
     */
    private static final String HEADER = "mf_id,category,subtype,mobimg0,mobimg1,mobimg2,outstanding,swatch,rgb,name,"
            + "prodid,shade,glitter,gloss,vendorurl,shadenum,country_global,intensity,eyelinersp,enable_global,extras\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String text) throws Exception
    {
        File file = folder.newFile();
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return file;
    }

    private static String row(String title, String rgb, String glitter, String extras)
    {
        // rgb fills the ninth column, glitter the thirteenth, and extras the last.
        return title + ",blush,,a,b,c,0,s," + rgb + ",Rubor,200401,Coral," + glitter + ",0,/r.html,1,200401001,5,0,1," + extras + "\n";
    }

    @Test
    public void localizedColumnsUseTheLowerCasedCountryElseGlobal()
    {
        // No context is given; only countryCode is set on this locator.
        CountryLocator locator = new CountryLocator(null);
        locator.countryCode = "MX";
        // "MX" is lower-cased to pick that country's column. "PE" has no column, so the global
        // value is read instead.
        assertEquals("300901001", new ProductParser().loadProducts(COLORS, locator).get(0).colorHex);
        locator.countryCode = "PE";
        assertEquals("200901001", new ProductParser().loadProducts(COLORS, locator).get(0).colorHex);
    }

    @Test
    public void quotedFieldsAreReadAndBadRowsDropped() throws Exception
    {
        // Four rows plus a blank line. a_01 has a quoted rgb with spaces and extras with doubled
        // quotes. b_01's glitter is not a number, c_01's rgb has only two components, and d_01's
        // has four.
        File file = write(HEADER + row("a_01", "\"10, 20, 30\"", "", "\"say \"\"hi\"\", ok\"")
                + row("b_01", "\"1,2,3\"", "x", "") + row("c_01", "\"1,2\"", "0", "") + "\n" + row("d_01", "\"1,2,3,4\"", "2", ""));

        ArrayList<Settings> products = new ProductParser().loadProducts(file, null);
        // Only a_01 and d_01 survive, and the blank line adds nothing. Empty glitter gives width 0
        // and "2" gives width 2. The fourth rgb component becomes alpha: Color.argb(4, 1, 2, 3).
        assertEquals(2, products.size());
        assertEquals(Color.rgb(10, 20, 30), products.get(0).intensity);
        assertEquals("say \"hi\", ok", products.get(0).tag);
        assertEquals(0, products.get(0).width);
        assertEquals("d_01", products.get(1).title);
        assertEquals(Color.argb(4, 1, 2, 3), products.get(1).intensity);
        assertEquals(2, products.get(1).width);
    }

    @Test
    public void aMissingColumnRejectsTheWholeFile() throws Exception
    {
        // Dropping the extras column from header and row rejects the whole file, not just the row.
        File file = write(HEADER.replace(",extras", "") + row("a_01", "\"1,2,3\"", "0", "").replace(",\n", "\n"));
        assertTrue(new ProductParser().loadProducts(file, null).isEmpty());
        // An info file missing a required column, and an empty file, both yield an empty list.
        assertTrue(new ProductInfoParser().loadProductInfos(write("prodid,prodname,desc\n200401,Rubor,x\n")).isEmpty());
        assertTrue(new ProductInfoParser().loadProductInfos(write("")).isEmpty());
    }

    @Test
    public void aMalformedLookIsSkipped() throws Exception
    {
        // The first look has opt -1 and no amount, gloss or glitter arrays and is skipped. The
        // second is complete: lineName comes from looktype, lineBrand is empty, and count,
        // keyframes and flags come from opt, amount and glitter.
        File file = write("[{\"lookid\":\"1\",\"looktype\":\"day\",\"lookimg\":\"i.png\",\"looklist\":{\"rubor\":{\"id\":[\"01\"],\"opt\":-1}}},"
                + "{\"lookid\":\"2\",\"looktype\":\"night\",\"lookimg\":\"j.png\",\"looklist\":{\"labial\":"
                + "{\"id\":[\"01\",\"02\"],\"opt\":1,\"amount\":[9,8],\"gloss\":[0,1],\"glitter\":[2,3]}}}]");

        ArrayList<ProductLine> lines = LookParser.loadLooks(file);
        assertEquals(1, lines.size());
        assertEquals("night", lines.get(0).lineName);
        assertEquals("", lines.get(0).lineBrand);
        ShadeSpec shade = lines.get(0).shades.get(0);
        assertEquals("labial", shade.shadeName);
        assertEquals(Arrays.asList("01", "02"), shade.colorNames);
        assertEquals(1, shade.count);
        assertEquals(Arrays.asList(9, 8), shade.keyframes);
        assertEquals(Arrays.asList(2, 3), shade.flags);
    }
}
