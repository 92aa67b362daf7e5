/*
 * Parses the menu configuration from stubs/data/menu.json and loads products from
 * stubs/data/colors.csv. It unlocks brow and lip products, adds one product line and runs
 * MenuBuilder.buildMenu. The test then checks which looks, steps and mascara options the built
 * menu holds, and that a product left out is not found by findOption.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.MakeupConfig;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.product.parse.ProductParser;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuBuilderTest
{
    @Test
    public void onlyActiveProductsAndLooksWithALineMakeTheMenu() throws Exception
    {
        MakeupConfig menu = MakeupConfig.parse(FileUtils.readFileToString(new File("stubs/data/menu.json"), "UTF-8"));
        ArrayList<Settings> products = new ProductParser().loadProducts(new File("stubs/data/colors.csv"), null);
        // Only brow products and types whose key starts with "lip" are unlocked; every other
        // product keeps the locked value the parser gave it.
        for (Settings product : products)
            if (product.category == ProductType.BROW || product.category.key.startsWith("lip"))
                product.locked = false;
        ArrayList<ProductLine> lines = new ArrayList<>();
        // The name is " Night " with spaces, yet the instant look's step key is "night", so the
        // line reaches the menu trimmed and lower-cased.
        lines.add(new ProductLine("201", " Night ", "Noche de Gala", "n.png", new ArrayList<>()));

        MenuBuilder builder = new MenuBuilder();
        builder.buildMenu(menu, products, lines);

        ArrayList<String> titles = new ArrayList<>();
        for (LookDraft draft : builder.menuItems)
            titles.add(draft.title);
        // Exactly three looks remain, in this order; every other look in the configuration is
        // dropped.
        assertEquals(Arrays.asList("face", "eyes", "instant"), titles);
        LookDraft eyes = builder.menuItems.get(1);
        assertEquals(3, eyes.steps.size());
        assertEquals("night", builder.menuItems.get(2).steps.get(0).key);
        assertEquals(1, builder.menuItems.get(2).steps.size());

        // mascara has no subtype order of its own: the look's order gives the indices
        CategoryItem mascara = eyes.steps.get(2);
        assertEquals("mascara", mascara.key);
        // The "volumen" option gets index 1 and values 0 and 1, while every other option gets
        // index 0 and value 2, following the look's order.
        for (Option option : mascara.options)
        {
            if (option.name.equals("volumen"))
            {
                assertEquals(1, option.index);
                assertEquals(Arrays.asList(0, 1), option.values);
            }
            else
            {
                assertEquals(0, option.index);
                assertEquals(Arrays.asList(2), option.values);
            }
        }
        // The first product parsed from the file must have no option in the built menu.
        assertNull("inactive products' options are not in the menu", builder.findOption(products.get(0)));
    }
}
