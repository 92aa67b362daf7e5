package com.selverel.makeup.base.util;

import android.content.res.AssetManager;

import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.IOException;

/** Encapsulates the difference between a folder in the assets and a folder on the file system */
public class FolderLister {
    public FolderLister(String sourcePath) {
        // Uses the asset manager of the context held by AppKeys.
        this(sourcePath, AppKeys.getContext().getAssets());
    }

    public FolderLister(String sourcePath, AssetManager assets) {
        this.path = sourcePath;
        this.assets = assets;
    }

    /** Get all the files in this folder */
    public String[] listFiles() throws IOException {
        String[] items;
        if (isAsset()) {
            items = assets.list(getPath());
        } else {
            items = new File(getPath()).list();
        }

        // Empty becomes null, so an empty folder and a non-directory path (where File.list gives
        // null) look the same to callers.
        if (items != null && items.length == 0) {
            items = null;
        }

        return items;
    }

    public String getPath() {
        if (isAsset()) {
            return path.substring("asset://".length());
        } else if (path.startsWith("file://")) {
            return path.substring("file://".length());
        } else {
            return path;
        }
    }

    public boolean isAsset() {
        return path.startsWith("asset://");
    }

    String path;
    AssetManager assets;
}
