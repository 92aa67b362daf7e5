package com.selverel.libs.bitmap;

import android.content.res.AssetManager;

import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A source of image bytes that can be opened again for each pass of a decode.
 */
public abstract class AssetResolver {

	public abstract InputStream open() throws IOException;

	/**
	 * Where the bytes come from, for messages.
	 */
	public abstract String getSource();

	/**
	 * A source for a path in any form that FilePaths.openInputStream2 reads (file://, asset://,
	 * content:// or a plain path), or null when there is no path.
	 */
	public static AssetResolver fromPath(final String path) {
		// A null path yields a null resolver rather than one that fails on open, so callers must
		// check the result.
		if (path == null)
			return null;

		return new AssetResolver() {
			@Override
			public InputStream open() throws IOException {
				// The path is captured once, so every open() reopens the same location from the
				// start.
				return FilePaths.openInputStream2(path);
			}

			@Override
			public String getSource() {
				return path;
			}
		};
	}

	public static AssetResolver forAsset(String path, AssetManager assets) {
		// The arguments are in the reverse order of the AssetImageSource constructor.
		return new AssetImageSource(assets, path);
	}

	public static class FileImageSource extends AssetResolver {
		final File file;

		public FileImageSource(File file) {
			this.file = file;
		}

		@Override
		public InputStream open() throws IOException {
			return new FileInputStream(file);
		}

		@Override
		public String getSource() {
			return file.getPath();
		}
	}

	public static class AssetImageSource extends AssetResolver {
		final AssetManager assets;
		final String path;

		public AssetImageSource(AssetManager assets, String path) {
			this.assets = assets;
			this.path = path;
		}

		@Override
		public InputStream open() throws IOException {
			return assets.open(path);
		}

		@Override
		public String getSource() {
			return "asset://" + path;
		}
	}
}
