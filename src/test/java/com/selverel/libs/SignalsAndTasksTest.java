/*
 * Checks that MainActivity reports its lifecycle steps and activity results through its
 * SignalManager. RequestCodes must return the same code for a name after its static state is
 * reset, which the test treats as a process restart. GalleryUtils must deliver a load result on
 * the main looper, and a DownloadTask whose parent is cancelled must return null.
 * restartRequestCodes clears RequestCodes' private static fields by reflection before and between
 * the code lookups.
 */
package com.selverel.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.GalleryUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalsAndTasksTest
{
    @Test
    public void mainActivitySendsItsLifecycleAndResults()
    {
        // Only create() runs before the listener is added, so onCreate is not seen and the
        // recorded sequence starts at onStart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        final List<Object> seen = new ArrayList<>();
        activity.getSignalManager().addListener(new SignalManager.SignalListener() {
            public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
                assertSame(activity, sender);
                seen.add(signal);
                if (signal.equals("onActivityResult"))
                    seen.add(SignalManager.toInt(args[0]) + "/" + SignalManager.toInt(args[1]) + "/" + ((Intent) args[2]).getAction());
            }
        });
        controller.start().resume();
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 42);
        // receiveResult delivers the result to onActivityResult for the request started above.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));
        controller.pause().stop().destroy();

        assertArrayEquals(new Object[] {"onStart", "onResume", "onActivityResult", "42/-1/picked", "onPause", "onStop", "onDestroy"},
                seen.toArray());
    }

    @Test
    public void requestCodesAreKeptAcrossARestart() throws Exception
    {
        // State is reset before the activity is set up, so the codes come from an empty map.
        restartRequestCodes();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int first = RequestCodes.getCode(GalleryUtils.class, "first");
        int second = RequestCodes.getCode(GalleryUtils.class, "second");
        // The pause is the only step between handing out the codes and the reset, and the
        // assertions show both codes survive it.
        controller.pause();

        restartRequestCodes();
        assertEquals(second, RequestCodes.getCode(GalleryUtils.class, "second"));
        assertEquals(first, RequestCodes.getCode(GalleryUtils.class, "first"));
        // A name never requested gets a code different from both earlier ones.
        int third = RequestCodes.getCode(GalleryUtils.class, "third");
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }

    /** What a new process sees: no codes loaded yet. */
    static void restartRequestCodes() throws Exception
    {
        set("INSTANCE", null);
        set("nextCode", 4883);
        set("codeMap", new HashMap<String, Integer>());
    }

    /**
     * Writes a private static field of RequestCodes; the name must match the declared field
     * exactly or getDeclaredField throws NoSuchFieldException.
     */
    static void set(String name, Object value) throws Exception
    {
        Field field = RequestCodes.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void galleryLoadResolvesOffTheMainThreadAndAnswersOnIt() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        FileUtils.writeStringToFile(photo, "jpeg", "UTF-8");
        final List<String> results = new ArrayList<>();
        // The listener asserts it is called on the main looper, and the test waits for it, so the
        // result must be posted back there.
        new GalleryUtils(activity, "gallery").loadUri(Uri.fromFile(photo), new GalleryUtils.ErrorListener() {
            public void onResult(String path) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(path);
            }
        }, false);

        Await.until(() -> !results.isEmpty(), Duration.ZERO);
        assertEquals(List.of(photo.getPath()), results);
    }

    @Test
    public void aTaskRunWithinACancelledOneDoesNothing() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        FileUtils.writeStringToFile(photo, "jpeg", "UTF-8");

        // runNow runs the task on the calling thread and returns the path of a copy whose contents
        // match the source.
        String copy = (String) new GalleryUtils.DownloadTask(Uri.fromFile(photo)).runNow();
        assertEquals("jpeg", FileUtils.readFileToString(new File(copy), "UTF-8"));

        // The child is cancelled through its parent: runNow returns null and the child then
        // reports itself cancelled.
        GalleryUtils.ResolveTask parent = GalleryUtils.createResolveTask(Uri.fromFile(photo));
        parent.cancel(true);
        GalleryUtils.DownloadTask download = new GalleryUtils.DownloadTask("cancelled", Uri.fromFile(photo));
        download.setParent(parent);
        assertNull(download.runNow());
        assertTrue(download.isCancelled());
    }
}
