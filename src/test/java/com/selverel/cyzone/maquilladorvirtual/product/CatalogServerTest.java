/*
 * Runs the menu, country, catalogue and looks loaders against a local server and checks the data
 * they deliver. startLoaders builds the four loaders with this test as their only listener. Each
 * callback bumps a counter, and waitFor blocks until the counters reach the totals a test expects.
 * Most tests then pass the menu data, products and looks to a fresh MenuBuilder and inspect the
 * tabs it produces. The last test stops the server after seeding cached CSV files, so its results
 * come from disk.
 */
package com.selverel.cyzone.maquilladorvirtual.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.cache.CountryLocator;
import com.selverel.cyzone.maquilladorvirtual.cache.MenuBuilder;
import com.selverel.cyzone.maquilladorvirtual.cache.MenuLoader;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.Placement;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.config.TextSet;
import com.selverel.cyzone.maquilladorvirtual.host.LocalServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The data layer against the server stand-in, built the way MainPresenter builds it: each loader
 * gets its listener (this test, as the presenter passes itself) and an activity as context (a plain
 * one: MainActivity would start its own loaders on the same files).
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogServerTest implements MenuLoader.MenuLoadCallback, ProductCatalog.CatalogListener,
        LooksLoader.LooksListener, CountryLocator.CountryListener
{
    /**
     * One counter per callback; tests wait on exact totals, so an extra or missing notification
     * from a loader changes when, or whether, waitFor returns.
     */
    private int menus, catalogs, looksChanged, countries;
    private Context activity;
    private MenuLoader menu;
    private CountryLocator locator;
    private ProductCatalog catalog;
    private LooksLoader looks;

    @Before
    public void setUp()
    {
        // A fresh activity per test gives each test its own files directory and SharedPreferences
        // under Robolectric.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        // Only the country-change test sets this property; clearing it keeps later tests from
        // seeing that country.
        System.clearProperty("server.country");
    }

    @Override
    public void onMenuReady(MenuLoader loader)
    {
        menus++;
    }

    @Override
    public void onCatalogLoaded(ProductCatalog catalog)
    {
        catalogs++;
    }

    @Override
    public void onLooksChanged()
    {
        looksChanged++;
    }

    @Override
    public void onCountryChanged(CountryLocator countryLocator)
    {
        countries++;
    }

    /**
     * With storedCountry null the preferences stay empty, so the first test sees "mx" reached
     * without any stored value; passing a code seeds the value that CountryLocator can read when
     * it is built.
     */
    private void startLoaders(String storedCountry)
    {
        if (storedCountry != null)
        {
            // commit() writes synchronously, unlike apply(), so the value is on disk before the
            // CountryLocator on the next lines is created.
            activity.getSharedPreferences("MaquilladorApiCountrySP", Context.MODE_PRIVATE).edit()
                    .putString("CountryCode", storedCountry).commit();
        }
        menu = new MenuLoader(this);
        locator = new CountryLocator(activity);
        // The catalogue takes the locator, so the locator has to exist first.
        catalog = new ProductCatalog(locator, this);
        looks = new LooksLoader(this);
        // The test registers on the locator after it is built; the countries counter only counts
        // changes reported from then on.
        locator.addListener(this);
    }

    private static void waitFor(BooleanSupplier done)
    {
        Await.until(done, Duration.ZERO);
    }

    /**
     * Linear search by exact title; a missing title gives null, so an assertion on it fails with a
     * NullPointerException, not a mismatch.
     */
    private Settings product(String title)
    {
        for (Settings product : catalog.getProducts())
            if (title.equals(product.title))
                return product;
        return null;
    }

    /**
     * Keys keep step order, so the list comparisons below also check ordering.
     */
    private static List<String> keys(LookDraft draft)
    {
        List<String> keys = new ArrayList<>();
        for (CategoryItem item : draft.steps)
            keys.add(item.key);
        return keys;
    }

    /**
     * Returns the first tab with that title, or null when the builder left the tab out, as the
     * server-down test expects for "instant".
     */
    private static LookDraft draft(MenuBuilder builder, String title)
    {
        for (LookDraft draft : builder.menuItems)
            if (draft.title.equals(title))
                return draft;
        return null;
    }

    @Test
    public void menuIsBuiltWithCategoriesSubcategoriesAndOptions() throws Exception
    {
        startLoaders(null);
        // Waits for one menu, two catalogue and one looks notification, so all three inputs to
        // buildMenu are in place.
        waitFor(() -> menus == 1 && catalogs == 2 && looksChanged == 1);
        MenuBuilder builder = new MenuBuilder();
        builder.buildMenu(menu.menuData, catalog.getProducts(), looks.getLooks());

        List<String> titles = new ArrayList<>();
        for (LookDraft draft : builder.menuItems)
            titles.add(draft.title);
        assertEquals(Arrays.asList("face", "eyes", "lips", "instant"), titles);
        assertEquals(Arrays.asList("foundation", "concealer", "powder", "blush"), keys(draft(builder, "face")));
        assertEquals(Arrays.asList("eyeshadow", "eyeliner", "mascara", "brow"), keys(draft(builder, "eyes")));
        assertEquals(Arrays.asList("lipcolor", "lipgloss", "lipliner"), keys(draft(builder, "lips")));
        assertEquals(Arrays.asList("day", "night"), keys(draft(builder, "instant")));
        assertTrue(builder.isInstant(draft(builder, "instant")));

        CategoryItem eyeshadow = draft(builder, "eyes").steps.get(0);
        assertEquals("SOMBRAS", eyeshadow.name);
        assertEquals(3, eyeshadow.options.size());
        // The second eyeshadow option: index 1, with style levels 1 and 3.
        Option duo = eyeshadow.options.get(1);
        assertEquals("duo", duo.name);
        assertEquals(1, duo.index);
        assertEquals(Arrays.asList(1, 3), duo.values);
        // a product's style levels come from its option
        assertEquals(Arrays.asList(2), builder.findOption(product("sombracuarteto_02")).values);
        // no subtypes: the products are shown straight away
        assertTrue(draft(builder, "face").steps.get(3).options.isEmpty());
    }

    @Test
    public void catalogueHoldsServedProductsWithColoursForDetectedCountry() throws Exception
    {
        startLoaders(null);
        waitFor(() -> countries == 1 && catalogs == 2);

        assertEquals("mx", locator.countryCode);
        // 38 served products, 3 of them blush.
        assertEquals(38, catalog.getProducts().size());
        assertEquals(3, catalog.getProductsByCategory(ProductType.BLUSH).size());
        Settings red = product("labial_01");
        assertEquals(ProductType.LIPSTICK, red.category);
        // Colours are packed ints; brillo_01 below shows a fourth component read as alpha 200.
        assertEquals(Color.rgb(180, 30, 60), red.intensity);
        assertEquals("300901001", red.colorHex);
        assertEquals(Color.argb(200, 230, 120, 140), product("brillo_01").intensity);
        assertFalse("not sold in mx", product("labial_02").locked);

        // findColorOf returns the text entry for a product; value4 holds a relative path that the
        // locator turns into a full URL for the current country.
        TextSet info = catalog.findColorOf(red);
        assertEquals("Labial Mate", info.value2);
        assertEquals("Color intenso, acabado mate y larga duración.", info.value3);
        assertEquals("http://www.shop.example/mx/labios/labial-mate.html", locator.buildUrl(info.value4));
    }

    @Test
    public void looksResolveToProducts() throws Exception
    {
        startLoaders(null);
        waitFor(() -> menus == 1 && catalogs == 2 && looksChanged == 1);
        MenuBuilder builder = new MenuBuilder();
        builder.buildMenu(menu.menuData, catalog.getProducts(), looks.getLooks());

        // "night" is the second step of the instant tab and has exactly one look.
        CategoryItem night = draft(builder, "instant").steps.get(1);
        ArrayList<ProductLine> lines = looks.getLooksFor(night);
        assertEquals(1, lines.size());
        assertEquals("Noche de Gala", lines.get(0).lineBrand);
        assertEquals("http://catalog.example/data/app/looks/noche-de-gala.png", lines.get(0).imageUrl);

        // The look expands to 9 placements. The four eyeshadow ones all sit at position 2, and
        // strength 0..3 picks sombracuarteto_01..04, whose maxStrength runs 6..9. The foundation
        // is basemate_03 at position 0.
        ArrayList<Placement> placements = looks.buildLookItems(lines.get(0), catalog.getProducts());
        assertEquals(9, placements.size());
        int shadows = 0;
        for (Placement placement : placements)
        {
            if (placement.product.category == ProductType.EYESHADOW)
            {
                assertEquals(2, placement.position);
                assertEquals("sombracuarteto_0" + (placement.strength + 1), placement.product.title);
                assertEquals(6 + placement.strength, placement.product.maxStrength);
                shadows++;
            }
            else if (placement.product.category == ProductType.FOUNDATION)
            {
                assertEquals("basemate_03", placement.product.title);
                assertEquals(0, placement.position);
            }
        }
        assertEquals(4, shadows);
    }

    @Test
    public void countryChangeReloadsLocalizedColumns() throws Exception
    {
        // The preference says "mx" but the server reports "co". The locator takes "co" and
        // rewrites the preference. The co columns then give labial_01 a different colorHex and
        // lock labial_02 and corrector_03.
        System.setProperty("server.country", "co");
        startLoaders("mx");
        waitFor(() -> countries == 1 && catalogs == 2);

        assertEquals("co", locator.countryCode);
        assertEquals("co", activity.getSharedPreferences("MaquilladorApiCountrySP", Context.MODE_PRIVATE)
                .getString("CountryCode", null));
        assertEquals("400901001", product("labial_01").colorHex);
        assertTrue(product("labial_02").locked);
        assertTrue("sold in co only", product("corrector_03").locked);
    }

    @Test
    public void serverDownKeepsDefaultsAndReadsCachedFiles() throws Exception
    {
        // Cached copies go into the files directory before the server stops, so a later reload has
        // something to read.
        FileUtils.copyFile(new File("stubs/data/colors.csv"), new File(activity.getFilesDir(), "colors.csv"));
        FileUtils.copyFile(new File("stubs/data/products.csv"), new File(activity.getFilesDir(), "products.csv"));
        LocalServer.stop();
        startLoaders("mx");
        // Without the server only the catalogue and looks report once; the menu never calls
        // onMenuReady and the country never changes.
        waitFor(() -> catalogs == 1 && looksChanged == 1);

        // the first load always downloads: nothing without the server
        assertTrue(catalog.getProducts().isEmpty());
        assertTrue(looks.getLooks().isEmpty());
        assertEquals("mx", locator.countryCode);
        assertEquals(0, menus);
        // menuData still holds 4 categories although onMenuReady never fired.
        assertEquals(4, menu.menuData.categories.size());

        // a country change reads the cached files
        catalog.onCountryChanged(locator);
        waitFor(() -> catalogs == 2);
        assertEquals(38, catalog.getProducts().size());
        assertNotNull(catalog.findColorOf(product("rubor_01")));

        MenuBuilder builder = new MenuBuilder();
        builder.buildMenu(menu.menuData, catalog.getProducts(), looks.getLooks());
        // With no looks the builder drops the instant tab, leaving 3 tabs, and the eyes steps come
        // in a different order than in the served menu.
        assertEquals(3, builder.menuItems.size());
        assertNull("no looks, no instant tab", draft(builder, "instant"));
        assertEquals(Arrays.asList("eyeliner", "mascara", "eyeshadow"), keys(draft(builder, "eyes")));
        assertEquals(0, countries);
    }
}
