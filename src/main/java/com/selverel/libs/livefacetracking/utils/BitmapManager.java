package com.selverel.libs.livefacetracking.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * This manages sharing bitmap frames between the GUI thread and secondary threads. Bitmaps are
 * kept in an LRU memory cache and also saved to disk, so that a new in-memory Bitmap can be
 * decoded when the cached one is no longer available. Callers always receive a copy.
 */
public class BitmapManager {

    private final static String CACHE_DIR = "mfe_bitmap_manager_bitmaps";

    private final LruCache<String, Bitmap> memoryCache;
    private final Object diskLock = new Object();

    private HashMap<String, DiskSaveTask> pendingSaves = new HashMap<String, DiskSaveTask>();

    public BitmapManager() {
        // maxMemory is in bytes and the cache counts kilobytes, so the division keeps the cache
        // limit and sizeOf in the same unit.
        final int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMem / 8;

        // Entries are weighed by bitmap size, not count, so a few large frames can evict
        // everything else.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfKb(key, bitmap);
            }

            protected int sizeOfKb(String key, Bitmap bitmap) {
                // A bitmap under 1 KB weighs 0 here; for example a 1920x1080 ARGB_8888 frame is
                // 8294400 bytes, which is 8100 KB.
                return bitmap.getByteCount() / 1024;
            }
        };

    }

    private void putMemory(final String key, final Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    private Bitmap getMemory(final String key) {
        return memoryCache.get(key);
    }

    /**
     * The key becomes part of the filename, so it must be valid as a filename; if the cache folder
     * cannot be created, files go straight into the storage directory.
     */
    private File diskFile(final String key) {
        File dir = FilePaths.getStorageDir();

        // check for a specific folder for these images to exist within the storage directory
        File cacheDir = new File(dir, CACHE_DIR);
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdir()) {
                cacheDir = dir;
            }
        }
        dir = cacheDir;

        // The same key always maps to the same path, so a later save overwrites an earlier one.
        return new File(dir, key + ".png");
    }

    /**
     * This stores the passed-in bitmap to disk, and keeps it in the LRU memory cache. So
     * if you get it later, you're very likely to use in-memory data.
     * @param key This should be a unique key, as it's used both in-memory and as a filename.
     * @param bitmap The bitmap to store.
     */
    public void put(final String key, final Bitmap bitmap) {
        if (key == null || bitmap == null) return;

        putMemory(key, bitmap);

        // A newer put for the same key disables the older save, so a slow older save cannot
        // overwrite the newer image on disk once it gets the disk lock.
        DiskSaveTask task = pendingSaves.get(key);
        if (task != null) {
            task.enabled = false;
        }

        task = new DiskSaveTask(key, bitmap);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Only the latest save per key is kept here, and the entry is removed once that save
        // finishes.
        pendingSaves.put(key, task);
    }

    /**
     * This loads a Bitmap from the in-memory cache (if present) or from disk, decodes it, and
     * then returns a copy of it in the provided callback. This happens asynchronously. Nothing
     * is delivered when the key or the callback is null.
     * @param key The unique key identifying this Bitmap (will be used as the filename).
     * @param callback This is where we will stick the decoded Bitmap once it is done.
     */
    public void get(final String key, final BitmapCallback callback) {
        if (callback == null || key == null) return;

        // check the LRU memory cache first
        final Bitmap src = getMemory(key);

        // A recycled bitmap can still sit in the cache, so it is treated as a miss and the disk
        // copy is used instead.
        if (src != null && !src.isRecycled()) {
            // we're using the in-memory copy, which is the preferable route
            final Bitmap bitmap = src.copy(src.getConfig(), src.isMutable());

            Log.d("FTBitmapManager", "get from cache successful");

            // The callback runs on a pool thread for a memory hit but on the GUI thread for a disk
            // load, so callers must handle both.
            ThreadUtils.executeOnPool(new Runnable() {
                @Override public void run() {
                    if (callback != null) callback.onLoaded(bitmap);
                }
            });
        }
        else {
            // we need to load the data from the filsystem, which is the more computationally heavy route
            Log.d("FTBitmapManager", "get from cache unsuccessful");

            // This unlocks the disk as soon as any pending saving operation completes.
            // And provides a call back for when it's done.
            final DiskSaveTask saveTask = pendingSaves.get(key);
            // Passing the pending save lets the load wait until that write finishes, so it does
            // not read a file that is missing or half written.
            final DiskLoadTask loadTask = new DiskLoadTask(saveTask, key, callback);

            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Receives the loaded Bitmap, or null if it could not be loaded from disk.
     */
    public interface BitmapCallback {
        public void onLoaded(final Bitmap bitmap);
    }

    /**
     * Loads the PNG for a key from disk after any pending save for that key has finished, and
     * delivers the result on the GUI thread.
     */
    private class DiskLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private final DiskSaveTask saveTask;
        private final String key;
        private final BitmapCallback callback;

        public DiskLoadTask(final DiskSaveTask saveTask, final String key, final BitmapCallback callback) {
            this.saveTask = saveTask;
            this.key = key;
            this.callback = callback;
        }

        @Override protected Bitmap doInBackground(Void... voids) {
            return loadFromDisk(voids);
        }

        protected Bitmap loadFromDisk(final Void... voids) {

            Bitmap decode = null;

            if (key != null) {

                // Any failure while waiting is ignored; the load still reads whatever file is
                // present, which may be an older image or none.
                if (saveTask != null) {
                    // if the task is already finished, this should return instantly
                    try { saveTask.get(); }
                    catch (final InterruptedException ignore) { }
                    catch (final ExecutionException ignore) { }
                    catch (final CancellationException ignore) { }
                }

                // The disk lock keeps this read from overlapping a save to the same file.
                synchronized (diskLock) {

                    try {
                        final String filename = diskFile(key).getPath();
                        final Bitmap local = BitmapUtils.loadBitmap(filename);

                        if (local != null && !local.isRecycled()) {
                            decode = local.copy(local.getConfig(), local.isMutable());
                        }
                        else {
                            decode = null;
                        }

                    }
                    catch (final Exception ignore) { }

                }

            }

            return decode;
        }

        @Override protected void onPostExecute(Bitmap bitmap) {
            onLoaded(bitmap);
        }

        protected void onLoaded(final Bitmap bitmap) {
            Log.d("FTBitmapManager", "get from disk: " + (bitmap != null));
            if (callback != null) callback.onLoaded(bitmap);
        }

    }

    /**
     * Writes one bitmap to disk as PNG; put clears enabled when a newer bitmap for the same key
     * replaces it.
     */
    private class DiskSaveTask extends AsyncTask<Void, Void, Void> {

        private final String key;
        private final Bitmap bitmap;

        public boolean enabled = true;

        public DiskSaveTask(final String key, final Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
        }

        @Override protected Void doInBackground(Void... voids) {
            return saveToDisk(voids);
        }

        protected Void saveToDisk(Void... voids) {

            if (key == null || bitmap == null) return null;

            synchronized (diskLock) {
                // The flag is checked under the disk lock, so a save disabled before it takes the
                // lock never writes.
                if (enabled) {
                    BitmapUtils.saveBitmap(bitmap, diskFile(key));
                }
            }

            return null;
        }

        @Override protected void onPostExecute(Void result) {
            if (pendingSaves.get(key) == this) {
                pendingSaves.remove(key);
            }
        }

    }

}
