/*
 * Drives the page drawer end to end inside MainActivity: attaching it, waiting for its news and
 * suggested-app feeds to load, opening it by its handle, and following clicks to the Intents it
 * starts. Outgoing Intents are read one by one from the activity's shadow, so each
 * getNextStartedActivity call must match exactly one click. The saved news file lives in the
 * activity's private directory; the second test seeds it before attaching and it is still there
 * for a second activity later in the same test.
 */
package com.selverel.libs.modipage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.host.LocalServer;
import com.selverel.libs.widget.R;

import greendroid.widget.AsyncImageView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The drawer as the README attaches it to an activity, its feeds read from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModiPageTest
{
    /**
     * Fresh for each test; each drawer attached here wraps this activity's content view.
     */
    MainActivity activity;

    @Before
    public void setUp()
    {
        // The permission request is taken off the queue of started activities so later reads see
        // only the drawer's launches.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's own request for its permissions
        shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensOnItsHandleWithTheServersNewsAndSuggestedApps()
    {
        // Captured before attaching so the test can check the drawer re-parents this same view
        // under root_layout.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        PageOptions options = new PageOptions();
        options.premiumPackageName = "com.example.premium";
        final SmartDrawerLayout drawer = SmartDrawerLayout.attach(activity, options);
        final ModiPage page = drawer.modiPage;
        // Two news entries and three suggestion icons mean both feeds have been read.
        waitFor(() -> page.newsAdapter.getCount() == 2 && page.suggestContainer.getChildCount() == 3);
        assertSame(content, ((ViewGroup) drawer.findViewById(R.id.root_layout)).getChildAt(0));

        // the handle is the SVG drawn at a tenth of the drawer's width, keeping its 1:3 shape
        Bitmap handle = ((BitmapDrawable) ((ImageView) drawer.leftHandle).getDrawable()).getBitmap();
        // Height three times width, with 1 pixel of tolerance for rounding of the scaled size.
        assertEquals(handle.getWidth() * 3, handle.getHeight(), 1);
        // Opaque handle colour at the top centre and a mostly transparent bottom right corner show
        // the shape was drawn rather than a filled rectangle.
        assertEquals(0xff00796b, handle.getPixel(handle.getWidth() / 2, 1));
        assertTrue(Color.alpha(handle.getPixel(handle.getWidth() - 1, handle.getHeight() - 1)) < 128);

        drawer.leftHandle.performClick();
        // 500 ms of 16 ms frames lets the opening animation finish before isPageOpen is read.
        frames(500);
        assertTrue(drawer.isPageOpen());
        // the first entry is the upgrade to the premium package
        ((ViewGroup) drawer.findViewById(R.id.mp_main_list_container)).getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.premium", shadowOf(activity).getNextStartedActivity().getDataString());
        // both news are new: the badge counts them
        ImageView badge = (ImageView) page.newsBadgeContainer.getChildAt(1);
        assertEquals(2, ((CountBadgeDrawable) badge.getDrawable()).count);

        // Child 0 of the badge container is the news entry, child 1 the badge image.
        page.newsBadgeContainer.getChildAt(0).performClick();
        frames(1000);
        assertEquals(View.GONE, page.mainPage.getVisibility());
        assertEquals(View.VISIBLE, page.newsPage.getVisibility());
        ListView list = (ListView) drawer.findViewById(R.id.mp_news_list);
        // The row is built straight from the adapter, so no layout pass is needed before clicking
        // it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("3/18/2024", ((TextView) row.findViewById(R.id.item_date)).getText().toString());
        assertEquals("Spring looks are here", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        row.performClick();
        assertEquals("https://www.vendor.example/news/spring-looks", shadowOf(activity).getNextStartedActivity().getDataString());

        // going back counts the news as read
        drawer.findViewById(R.id.mp_news_back).performClick();
        frames(1000);
        assertEquals(View.VISIBLE, page.mainPage.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());

        // three of the four suggested apps; the one weighted 0 is never picked
        for (int i = 0; i < 3; i++) {
            final AsyncImageView icon = (AsyncImageView) page.suggestContainer.getChildAt(i);
            // Each icon is clicked only after its image has loaded.
            waitFor(icon::isLoaded);
            icon.performClick();
            String store = shadowOf(activity).getNextStartedActivity().getDataString();
            assertTrue(store, store.startsWith("market://details?id=com.example."));
            assertNotEquals("market://details?id=com.example.retired", store);
        }
    }

    @Test
    public void onlyNewsNotSeenBeforeAreCountedAndTheSavedCopyServesWhenTheServerIsDown() throws Exception
    {
        // the news page saved one of the two served entries on an earlier visit
        File saved = new File(activity.getDir(ModiPage.MODULE_NAME, 0), ModiPage.NEWS_FILE_NAME);
        // Written before attaching so the drawer finds it on its first read.
        FileUtils.writeStringToFile(saved,
                "[{\"date\": \"2024-02-02\", \"title\": \"Lip colours for every skin tone\", \"url\": \"https://www.vendor.example/news/lip-colours\"}]", "UTF-8");
        final ModiPage page = SmartDrawerLayout.attach(activity, null).modiPage;
        // Waiting for the second badge-container child makes sure the badge exists before its
        // count is read.
        waitFor(() -> page.newsAdapter.getCount() == 2 && page.newsBadgeContainer.getChildCount() == 2);
        // Two served entries minus the one already in the saved copy leaves 1 new.
        assertEquals(1, ((CountBadgeDrawable) ((ImageView) page.newsBadgeContainer.getChildAt(1)).getDrawable()).count);
        // the copy now holds both entries
        assertTrue(FileUtils.readFileToString(saved, "UTF-8").contains("Spring looks are here"));

        // From here the feed cannot be fetched, so the second activity's drawer has only the saved
        // file to read.
        LocalServer.stop();
        final ModiPage offline = SmartDrawerLayout.attach(Robolectric.buildActivity(MainActivity.class).setup().get(), null).modiPage;
        // The count stays 1 although the copy now lists both entries, so writing the copy alone
        // does not mark an entry read.
        waitFor(() -> offline.newsAdapter.getCount() == 2 && offline.newsBadgeContainer.getChildCount() == 2);
        // still unread, and nothing more is new
        assertEquals(1, ((CountBadgeDrawable) ((ImageView) offline.newsBadgeContainer.getChildAt(1)).getDrawable()).count);
    }

    @Test
    public void withNoNewsAtAllTheListSaysSo() throws Exception
    {
        // Stopped before attaching, with no saved file, so neither source has news.
        LocalServer.stop();
        final ModiPage page = SmartDrawerLayout.attach(activity, null).modiPage;
        // The adapter then holds one placeholder row.
        waitFor(() -> page.newsAdapter.getCount() == 1);
        ListView list = (ListView) page.findViewById(R.id.mp_news_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.modipage_no_news), ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        // The placeholder carries no link, so clicking it starts nothing.
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Lets the looper and the clock run while the screen draws a frame every 16 ms. */
    void frames(int ms)
    {
        // The bitmap matches the decor view's size; each frame draws into it through a new Canvas.
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Steps are 16 ms, so 500 ms runs 32 frames (t = 0 to 496), 512 ms of clock in all; a
        // length not divisible by 16 rounds up.
        for (int t = 0; t < ms; t += 16) {
            // The looper is advanced before the draw so each frame shows the state after that
            // tick.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(new Canvas(screen));
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Shared wait for the feed and icon loading above.
        Await.until(condition, Duration.ZERO);
    }
}
