package com.selverel.cyzone.maquilladorvirtual.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.MFELiveMakeup.Models.MFEMakeupLook;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.cyzone.maquilladorvirtual.Application;
import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.makeup.filters.SkinToneFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The makeup menus of the running main screen against the server stand-in: each choice is read
 * back from the look that MakeupController hands the makeup engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupMenusTest
{
    /** The face region of each mask type; eyeshadow is told by its mask file (the style level's). */
    private static final String[] REGIONS = {"lips", "blush", "eyeshadow", "foundation", "eyeliner", "lashes", "lipliner", "powder", "concealer", "brow"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the menu is built once the menu, the catalogue (twice: again for the country the server
        // names) and the looks have come from the server
        Await.loaded();
        await(() -> children(R.id.mv_main_cat_bar_cat_container).size() == 4);
        click(activity.findViewById(R.id.mv_launch_screen_bottom_bar_live_button));
        // a tracked face has reached the makeup engine, so each change shows on the next redraw
        await(() -> (int) getField(session(), "mFrameCount") > 0);
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private static void await(BooleanSupplier condition)
    {
        Await.until(condition, Duration.ofMillis(20));
    }

    private static void click(View view)
    {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> children(int id)
    {
        ViewGroup group = (ViewGroup) activity.findViewById(id);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            views.add(group.getChildAt(i));
        }
        return views;
    }

    private View child(int id, int index)
    {
        return children(id).get(index);
    }

    private List<String> texts(int id)
    {
        List<String> texts = new ArrayList<>();
        for (View view : children(id)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens a main tab, then one of its subcategories and, if given, one of its subtypes. */
    private void open(int tab, int subcategory, int subtype)
    {
        click(child(R.id.mv_main_cat_bar_cat_container, tab));
        click(child(R.id.mv_sub_cat_bar_cat_container, subcategory));
        if (subtype >= 0) {
            click(child(R.id.mv_sub_type_bar_sub_type_container, subtype));
        }
    }

    /** A colour circle of the colour bar (sorted brightest first). */
    private View color(int index)
    {
        return child(R.id.mv_color_bar_color_container, index);
    }

    private Object session()
    {
        return getField(getField(getField(activity, "presenter"), "trackingController"), "makeupSession");
    }

    /** The look last handed to the engine: "region #rrggbb strength" for each region with a product. */
    private String look()
    {
        MFEMakeupLook look = getField(session(), "look");
        TreeSet<String> regions = new TreeSet<>();
        for (MFEMakeupProcedure procedure : look.getProcedures()) {
            MFEMakeupProduct product = ((MFEMakeupProduct[]) getField(procedure, "mProducts"))[0];
            if (product._intensity > 0) {
                String region = procedure.mask.type == 2 ? procedure.getAssetPath().replaceAll(".*/|\\.png", "") : REGIONS[procedure.mask.type];
                regions.add(String.format(Locale.ROOT, "%s #%02x%02x%02x %.2f", region, product._colR, product._colG, product._colB, product._intensity));
            }
        }
        return String.join(", ", regions);
    }

    /** A tap on a slider at the given fraction of its length (bottom to top for the vertical one). */
    private static void touch(SeekBar bar, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * bar.getWidth(), y * bar.getHeight(), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSubcategoriesAndSubtypesShowTheServedMenu()
    {
        assertEquals(Arrays.asList("ROSTRO", "OJOS", "LABIOS", "LOOKS"), texts(R.id.mv_main_cat_bar_cat_container));
        click(child(R.id.mv_main_cat_bar_cat_container, 1));
        assertTrue(child(R.id.mv_main_cat_bar_cat_container, 1).isSelected());
        assertEquals(Arrays.asList("SOMBRAS", "DELINEADOR", "MÁSCARA", "CEJAS"), texts(R.id.mv_sub_cat_bar_cat_container));
        click(child(R.id.mv_sub_cat_bar_cat_container, 0));
        assertEquals(Arrays.asList("INDIVIDUAL", "DUO", "CUARTETO"), texts(R.id.mv_sub_type_bar_sub_type_container));
        assertEquals("", look());

        // a subtype shows its shades and its style levels, and tries its first shade on
        click(child(R.id.mv_sub_type_bar_sub_type_container, 1));
        assertEquals(2, children(R.id.mv_color_bar_color_container).size());
        assertEquals(2, children(R.id.mv_style_bar_style_container).size());
        assertEquals("eyeshadow2 #d2b496 0.50", look());

        // a tab without subcategories on the phone lists its subtypes at once
        click(child(R.id.mv_main_cat_bar_cat_container, 2));
        assertEquals(Arrays.asList("MATE", "CREMOSO"), texts(R.id.mv_sub_cat_bar_cat_container));
        assertTrue(!shown(R.id.mv_sub_type_bar_container) && !shown(R.id.mv_style_bar_container));
    }

    @Test
    public void aTappedColourIsAppliedAndMarked()
    {
        open(0, 3, -1);
        assertEquals("blush #e88080 0.30", look());

        click(color(2));
        assertEquals("blush #be6e5a 0.30", look());
        assertTrue(color(2).isSelected());
        assertTrue(!color(0).isSelected() && !color(1).isSelected());

        // another region keeps the blush
        open(2, 1, -1);
        click(color(1));
        assertEquals("blush #be6e5a 0.30, lips #d25a64 0.40", look());
    }

    @Test
    public void aStyleLevelChangesTheMasksAndDropsShadesOutsideItsPalette()
    {
        // the four-colour palette: its first shade in slot 1, a tapped one in slot 2
        open(1, 0, 2);
        click(color(2));
        assertEquals("eyeshadow4 #e6c8be 0.50, eyeshadow5 #825a50 0.50", look());

        // the duo's shade moves the style bar to its level: the four-colour shades go
        click(child(R.id.mv_sub_type_bar_sub_type_container, 1));
        assertTrue(child(R.id.mv_style_bar_style_container, 0).isSelected());
        assertEquals("eyeshadow3 #d2b496 0.50", look());

        click(child(R.id.mv_style_bar_style_container, 1));
        assertTrue(child(R.id.mv_style_bar_style_container, 1).isSelected());
        assertEquals("eyeshadow9 #d2b496 0.50", look());
        // the tap is tracked under its subtype
        List<Map<String, String>> hits = ((Application) activity.getApplication()).getDefaultTracker().hits;
        assertEquals("SOMBRAS/DUO-4", hits.get(hits.size() - 1).get("&el"));
    }

    @Test
    public void slotsIntensityAndRemoveOfTheColourWidgets()
    {
        open(0, 3, -1);
        open(1, 0, 1);
        List<View> slots = children(R.id.mv_colors_widgets_bar_locations_shades_display_container);
        assertEquals(2, slots.size());

        // the first shade was tried on in slot 1: the second shade goes there, the first to slot 2
        assertEquals("blush #e88080 0.30, eyeshadow2 #d2b496 0.50", look());
        click(((ViewGroup) slots.get(0)).getChildAt(1));
        click(color(1));
        click(((ViewGroup) slots.get(1)).getChildAt(1));
        click(color(0));
        assertEquals("blush #e88080 0.30, eyeshadow2 #5a3c32 0.50, eyeshadow3 #d2b496 0.50", look());

        // the slider sets the chosen slot's intensity: 20% of it
        SeekBar intensity = (SeekBar) activity.findViewById(R.id.mv_colors_widgets_bar_intensity_seek_bar);
        touch(intensity, 0.5f, 0.8f);
        assertEquals(20, intensity.getProgress());
        assertEquals("blush #e88080 0.30, eyeshadow2 #5a3c32 0.50, eyeshadow3 #d2b496 0.35", look());

        // remove takes the eyeshadow away, not the blush
        click(activity.findViewById(R.id.mv_colors_widgets_bar_remove_button));
        assertEquals("blush #e88080 0.30", look());
    }

    @Test
    public void theSliderSetsTheReopenedCategorysIntensity()
    {
        open(0, 3, -1);
        open(2, 1, -1);
        open(0, 3, -1);
        assertEquals("blush #e88080 0.30", look().replaceAll(", lip.*", ""));

        touch((SeekBar) activity.findViewById(R.id.mv_colors_widgets_bar_intensity_seek_bar), 0.5f, 0.8f);
        assertEquals("blush #e88080 0.21", look().replaceAll(", lip.*", ""));
    }

    @Test
    public void theFaceTabsSkinFilterSetsThePipelineStrength()
    {
        click(child(R.id.mv_main_cat_bar_cat_container, 0));
        assertTrue(shown(R.id.mv_skin_filter_widgets_bar_container));
        SeekBar skin = (SeekBar) activity.findViewById(R.id.mv_skin_filter_widgets_bar_intensity_seek_bar);
        touch(skin, 0.3f, 0.5f);

        // the bar runs from full strength on the left to none on the right
        float strength = 1f - skin.getProgress() / 1000f;
        assertTrue(strength > 0.6f && strength < 0.8f);
        SkinToneFilter skinTone = getField(getField(session(), "mSkinToneFilter"), "skinTone");
        assertEquals(strength, skinTone.strength, 1e-6f);

        click(child(R.id.mv_main_cat_bar_cat_container, 1));
        assertTrue(!shown(R.id.mv_skin_filter_widgets_bar_container));
    }

    @Test
    public void anInstantLookReplacesTheAppliedMakeup() throws Exception
    {
        open(0, 3, -1);
        open(3, 0, -1);
        List<View> looks = children(R.id.mv_look_bar_look_container);
        assertEquals(2, looks.size());
        // the thumbnails come from the server
        for (View look : looks) {
            ImageView image = (ImageView) ((ViewGroup) look).getChildAt(0);
            await(() -> image.getDrawable() instanceof BitmapDrawable);
            assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }

        // "Oficina": its duo at the duo level, each product at its amount; the blush goes
        View office = ((ViewGroup) looks.get(1)).getChildAt(1);
        click(office);
        assertTrue(office.isSelected());
        assertEquals("eyeliner #462d1e 1.56, eyeshadow2 #d2b496 0.60, eyeshadow3 #5a3c32 0.55, foundation #e6bc9c 0.66, lips #963c50 0.44", look());
    }
}
