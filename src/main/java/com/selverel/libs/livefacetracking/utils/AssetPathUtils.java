/*
 * Finds a folder on the file system for an asset folder: an external copy if one exists, else a
 * copy in the storage directory, made on the first call.
 */
package com.selverel.libs.livefacetracking.utils;

import android.content.Context;

import com.selverel.utils.FilePaths;

import java.io.File;

/**
 * Gives native code a file system path for an asset folder, which it can't read from the APK.
 */
public class AssetPathUtils {

    /**
     * A copy of the folder on external storage wins; else the asset folder is copied into the
     * storage directory once, and later calls reuse it. Returns the folder's path, or null when
     * nothing could be copied.
     */
    public static String getBundlePath(Context context, String assetDir, String saveDir) {
        String path = ExternalFilesCopier.getExternalFilePath(context, assetDir, saveDir);
        if (path == null) {
            File dir = new File(FilePaths.getStorageDir(), saveDir);
            // list() gives null when the directory is missing.
            String[] present = dir.list();
            // Any non-empty directory counts as an earlier copy and is used as is. Only a missing
            // or empty one is copied into, and the path stays null if that copy fails.
            if ((present != null && present.length > 0) || FilePaths.copyAssetDirectory(assetDir, dir)) {
                path = dir.getAbsolutePath();
            }
        }
        return path;
    }
}
