/*
 * Manages a directory of cached files: callers get file handles by name, and the directory can be
 * emptied, pruned by file age, or pruned oldest first down to a byte budget. Both pruning methods
 * list every file recursively through commons-io, sort the files by last-modified time ascending
 * and delete from that order. A budget or age of 0 instead empties the directory with
 * cleanDirectory and ignores any IOException. The String constructor places the directory under
 * FilePaths.getCacheDir() and creates it; the File constructor takes the given directory as is and
 * creates nothing.
 */
package com.selverel.libs.data;

import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

public class DiskCache {

    public DiskCache(String dirName) {
        directory = FilePaths.getCacheDir();
        directory = new File(directory, dirName);

        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public DiskCache(File dirName) {
        directory = dirName;
    }

    public File directory;

    /**
     * Names containing '/' are rejected, so every returned file sits directly in the cache
     * directory. The directory is recreated if it is missing, but the file itself is not created.
     */
    public File getFile(String fileName) {
        if (fileName.contains("/")) {
            throw new RuntimeException("name cannot contain '/' chars");
        }

        if (!directory.exists()) {
            directory.mkdirs();
        }

        return new File(directory, fileName);
    }

    public long totalSize() {
        return FileUtils.sizeOf(directory);
    }

    /**
     * Deletes each file whose age, now minus its last-modified time, is greater than maxCacheAge
     * milliseconds. With maxCacheAge 60000, a file modified 90000 ms ago is deleted and one
     * modified exactly 60000 ms ago stays. Failed deletions are not reported, and subdirectories
     * are left in place because only files are listed.
     */
    public void evictOlderThan(long maxCacheAge) {
        if (maxCacheAge < 0) {
            throw new IllegalArgumentException("maxAgeMillis should not be negative: " + maxCacheAge);
        }

        if (maxCacheAge == 0) {
            try {
                FileUtils.cleanDirectory(directory);
            }
            catch (IOException e) {

            }
        }
        else {
            Collection<File> files = FileUtils.listFiles(directory, null, true);
            if (files != null && files.size() != 0) {
                File[] sortedFiles = new File[files.size()];
                files.toArray(sortedFiles);
                // Ascending order puts the oldest file first.
                Arrays.sort(sortedFiles, new Comparator() {

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareByLastModified((File) arg0, (File) arg1);
                    }

                    public int compareByLastModified(File left, File right) {
                        long leftVal = left.lastModified();
                        long rightVal = right.lastModified();

                        return leftVal > rightVal ? 1 : (leftVal == rightVal ? 0 : -1);

                    }
                });

                if (sortedFiles.length > 2) {
                    if (sortedFiles[0].lastModified() > sortedFiles[1].lastModified()) {
                        throw new RuntimeException("files are not properly sorted by date");
                    }
                }

                long now = System.currentTimeMillis();

                for (int i = 0; i < sortedFiles.length; i++) {
                    File f = sortedFiles[i];
                    long anyAge = now - f.lastModified();

                    if (anyAge > maxCacheAge) {

                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes files oldest first until the running total is at or below maxCacheSize bytes. The
     * total starts at the size of the whole directory and drops by each deleted file's size.
     * Example: 10 MB held in files of 3 MB, 2 MB and 4 MB from oldest, with a 6 MB budget; the
     * first two go and 5 MB remains. A negative budget never satisfies the check, so every listed
     * file is deleted.
     */
    public void trimToSize(long maxCacheSize) {
        if (maxCacheSize == 0) {
            try {
                FileUtils.cleanDirectory(directory);
            }
            catch (IOException e) {

            }
        }
        else {
            Collection<File> files = FileUtils.listFiles(directory, null, true);
            if (files != null && files.size() != 0) {
                File[] sortedFiles = new File[files.size()];
                files.toArray(sortedFiles);
                Arrays.sort(sortedFiles, new Comparator() {

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareByLastModified((File) arg0, (File) arg1);
                    }

                    public int compareByLastModified(File left, File right) {
                        long leftVal = left.lastModified();
                        long rightVal = right.lastModified();

                        return leftVal > rightVal ? 1 : (leftVal == rightVal ? 0 : -1);

                    }
                });

                if (sortedFiles.length > 2) {
                    if (sortedFiles[0].lastModified() > sortedFiles[1].lastModified()) {
                        throw new RuntimeException("files are not properly sorted by date");
                    }
                }

                long tv = totalSize();

                for (int i = 0; i < sortedFiles.length; i++) {
                    if (tv <= maxCacheSize) {
                        break;
                    }

                    File f = sortedFiles[i];

                    long sz = FileUtils.sizeOf(f);

                    tv -= sz;

                    f.delete();
                }
            }
        }
    }

    /**
     * Convenience form that wraps an existing directory without creating it and trims it to the
     * given size.
     */
    public static void trimToSize(long size, File directory) {
        DiskCache cache = new DiskCache(directory);
        cache.trimToSize(size);
    }
}
