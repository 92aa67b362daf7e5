/*
 * Exercises three library helpers against a Robolectric MainActivity. The share helpers start an
 * intent only when the target app's activity is registered in the shadow package manager.
 * DiskCache trims by size and by age, removing the oldest files first. OperationQueue runs
 * weighted tasks on a worker, or inline through run2, skipping unforced tasks once stopped and
 * reporting progress and an error flag to its listeners.
 */
package com.selverel.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.libs.data.DiskCache;
import com.selverel.libs.threading.OperationQueue;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryToolsTest
{
    /**
     * setup() takes the activity through create, start and resume, and MainActivity starts an
     * activity of its own that the share test drains first.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void shareHelpersSendToTheNamedAppOnlyWhenItIsInstalled() throws Exception
    {
        // MainActivity's own request for its permissions
        shadowOf(activity).getNextStartedActivity();
        File photo = new File(activity.getCacheDir(), "look.png");
        FileUtils.writeByteArrayToFile(photo, new byte[] {1, 2, 3});
        // No matching activity is registered yet, so shareToTwitter starts nothing.
        assertFalse(ShareUtils.hasTwitter());
        ShareUtils.shareToTwitter(activity, photo, "Mi look");
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Once the composer component and a SEND filter for image types are both registered,
        // hasTwitter reports true.
        packages.addActivityIfNotPresent(composer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(composer, filter);
        assertTrue(ShareUtils.hasTwitter());

        ShareUtils.shareToTwitter(activity, photo, "Mi look");
        // The intent names the composer explicitly and carries the PNG type, the text and the file
        // Uri as its stream.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(composer, sent.getComponent());
        assertEquals("image/png", sent.getType());
        assertEquals("Mi look", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // without a package the user picks the app
        ShareUtils.shareFile(activity, photo);
        // Without a target package, shareFile wraps the send intent in a chooser; the inner intent
        // keeps the image/png type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void diskCacheEvictsTheOldestFilesFirst() throws Exception
    {
        DiskCache cache = new DiskCache("thumbs");
        long now = System.currentTimeMillis();
        String[] names = {"old", "middle", "new"};
        for (int i = 0; i < names.length; i++) {
            File file = cache.getFile(names[i]);
            FileUtils.writeByteArrayToFile(file, new byte[100]);
            // Ages are 3, 2 and 1 hours for old, middle and new: 300 bytes in all.
            file.setLastModified(now - (3 - i) * 3600000L);
        }

        // Trimming to 250 bytes removes only the oldest file, leaving 200.
        cache.trimToSize(250);
        assertArrayEquals(new boolean[] {false, true, true}, exist(cache, names));
        assertEquals(200, cache.totalSize());

        // With a 90-minute limit the 2-hour-old file goes and the 1-hour-old one stays.
        cache.evictOlderThan(90 * 60000L);
        assertArrayEquals(new boolean[] {false, false, true}, exist(cache, names));

        // A zero limit empties the cache.
        cache.trimToSize(0);
        assertEquals(0, cache.totalSize());
    }

    /**
     * Checks existence through getFile; after an eviction that file has to report false.
     */
    static boolean[] exist(DiskCache cache, String[] names)
    {
        boolean[] exist = new boolean[names.length];
        for (int i = 0; i < names.length; i++)
            exist[i] = cache.getFile(names[i]).exists();
        return exist;
    }

    @Test
    public void operationQueueRunsItsTasksOnAWorkerAndReportsWeightedProgress() throws Exception
    {
        OperationQueue queue = new OperationQueue();
        final List<Thread> threads = new ArrayList<>();
        Runnable task = new Runnable() {
            public void run() {
                threads.add(Thread.currentThread());
            }
        };
        // Weights 1 and 3; progress is reported as a fraction of the total weight and ends at
        // exactly 1.0.
        queue.add(task, 1);
        queue.add(task, 3);
        Recorder recorder = new Recorder();
        queue.addListener(recorder);

        // start() runs the tasks on another thread, so the test waits for the single completion
        // notice, which carries error false.
        queue.start();
        Await.until(() -> !recorder.notified.isEmpty(), Duration.ZERO);
        assertEquals(2, threads.size());
        // The tasks did not run on the main looper's thread.
        assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
        assertEquals(1.0, recorder.progress.get(recorder.progress.size() - 1), 1e-9);
        assertEquals("[false]", recorder.notified.toString());
    }

    @Test
    public void aStoppedQueueRunsOnlyForcedTasksAndReportsAnError()
    {
        final OperationQueue queue = new OperationQueue();
        final List<String> ran = new ArrayList<>();
        // The first task stops the queue. The second, unforced, is skipped and the forced third
        // still runs. The listener gets error true, and the queue ends empty.
        queue.add(new Runnable() {
            public void run() {
                ran.add("first");
                queue.stop();
            }
        }, 1);
        queue.add(new Runnable() {
            public void run() {
                ran.add("skipped");
            }
        }, 1);
        queue.add(new Runnable() {
            public void run() {
                ran.add("forced");
            }
        }, 1, true);
        Recorder recorder = new Recorder();
        queue.addListener(recorder);

        // run2 works on the calling thread and has finished when it returns, so the assertions
        // need no wait.
        queue.run2();
        assertEquals("[first, forced]", ran.toString());
        assertEquals("[true]", recorder.notified.toString());
        assertEquals(0, queue.size());
    }

    /**
     * Keeps every progress value and error flag the queue reports; onStart is ignored.
     */
    static class Recorder implements OperationQueue.Listener
    {
        final List<Double> progress = new ArrayList<>();
        final List<Boolean> notified = new ArrayList<>();

        public void onStart(OperationQueue queue) {}

        public void onProgress(OperationQueue queue, double value)
        {
            progress.add(value);
        }

        public void onNotify(OperationQueue queue, boolean error)
        {
            notified.add(error);
        }
    }
}
