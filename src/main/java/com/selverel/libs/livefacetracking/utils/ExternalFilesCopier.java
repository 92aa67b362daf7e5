package com.selverel.libs.livefacetracking.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import java.io.File;

public class ExternalFilesCopier {


    // Compares the entry names of the source folder with those of the destination folder
    private static boolean compareFolderStructure(File srcFolder, File dstFolder) {

        boolean result = true;
        String[] srcFiles = srcFolder.list();
        String[] dstFiles = dstFolder.list();

        // A missing or unreadable source throws rather than returning false.
        if (srcFiles == null) {
            throw new RuntimeException("Could not find source folder to compare file structure");
        }

        // Check if the destination folder could be listed
        if (dstFiles == null) {
            result = false;
        }

        // Check if both folders have the same number of content
        if (result && srcFiles.length == dstFiles.length) {
            for (int i = 0; i < srcFiles.length; i++) {
                if (!srcFiles[i].equalsIgnoreCase(dstFiles[i])) {
                    result = false;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    //  To query whether external storage is available and if we can read or write to it.
    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        // Some external storage path as external sdcards are read-only
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }


    /**
     * Returns the destination path when it already matches the external folder or the copy
     * succeeds; otherwise null.
     */
    public static String getExternalFilePath(Context context, String externalFolder, String dstFolderPath) {

        final String cFilePtnLog = "ExternalFilesCopier";
        String externalFilePath = null;

        // AppKeys gets the context before FilePaths.getStorageDir is called.
        AppKeys.setContext(context);

        if (isExternalStorageAvailable()) {
            File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage != null && externalStorage.exists()) {
                File externalFile = new File(externalStorage, externalFolder);
                Log.d(cFilePtnLog, "path=" + externalFile.getAbsolutePath());

                File storageFolder = FilePaths.getStorageDir();

                File dstFile = new File(storageFolder, dstFolderPath);

                // Check if the external folder exists
                if (externalFile.exists()) {

                    // Compare the folder structure between the external files contents
                    // and the destination folder
                    if (compareFolderStructure(externalFile, dstFile)) {

                        externalFilePath = dstFile.getAbsolutePath();

                    } else {
                        // Copy the external files into the destination folder
                        if (FilePaths.copyDirectory(externalFile, dstFile)) {
                            externalFilePath = dstFile.getAbsolutePath();
                        }
                    }
                }

            }
        }

        return externalFilePath;
    }

}
