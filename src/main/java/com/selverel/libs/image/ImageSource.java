/*
 * Gives bitmap decoders one interface: decode at a subsample factor, report the image size, and
 * carry a Bitmap.Config that each subclass hands to its renderer. SvgSource renders an SVG file at
 * a size that must first be given through setSize. StreamSource reads the size from an
 * AssetResolver on first request, caches it, and decodes through BitmapUtils.
 */
package com.selverel.libs.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selverel.libs.bitmap.AssetResolver;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.svg.SvgBitmaps;
import com.selverel.utils.FilePaths;

import java.io.IOException;

public abstract class ImageSource {
	/**
	 * Null after the base constructor; SvgSource replaces it and setConfig can override it, and
	 * subclasses pass it to their decoders as is.
	 */
	Bitmap.Config config;
	
	/**
	 * May return null, as SvgSource does while no size has been set.
	 */
	public abstract Bitmap decode(int subSample) throws IOException;
	
	public ImageSource() {
		config = null;
	}
	
	public abstract int getWidth();
	public abstract int getHeight();
	
	public void setConfig(Bitmap.Config config) {
		this.config = config;
	}
	
	public static class SvgSource extends ImageSource {
	    static final String TAG = SvgSource.class.getSimpleName();
		String path;
		int width, height;
		
		public SvgSource(String path) {
			super();
			// SVG output defaults to ARGB_8888 over the base null; setConfig can still change it
			// later.
			this.config = Bitmap.Config.ARGB_8888;
			// Only the extension is checked, ignoring case, so "map.SVG" passes and "map.png"
			// throws before path is stored.
			if (!FilePaths.getExtension(path).equalsIgnoreCase("svg")) {
				throw new IllegalArgumentException("This is not a SVG fie: "+path);
			}
			this.path = path;
			// -1 marks "no size yet"; getWidth and getHeight return it until setSize is called.
			this.width = this.height = -1;
		}
		
		public void setSize(int w, int h) {
			width = w;
			height = h;
		}
		
		@Override
		public Bitmap decode(int subSample) throws IOException {
			Bitmap bitmap = null;
			// Both sides must be positive, e.g. setSize(800, 0) leaves decode logging a warning
			// and returning null.
			if (width > 0 && height > 0) {
			    bitmap = SvgBitmaps.renderSvgToBitmap(path, width, height, config);
			} else {
			    Log.w(TAG, "Cannot create bitmap based on SVG because display size hasn't been set yet");
			}
			return bitmap;
		}
		
		@Override
		public int getWidth() {return width;}
		
		@Override
		public int getHeight() {return height;}
	}
	
	public static class StreamSource extends ImageSource {

		AssetResolver stream;
		BitmapFactory.Options options;
		public StreamSource(AssetResolver rstream) {
			super();
			if (rstream == null) {
				throw new NullPointerException("rstream is null");
			}
			// Null means bounds not read yet; readBounds fills it on demand.
			options = null;
			this.stream = rstream;
		}
		
		/**
		 * Reads bounds from the stream only on the first call; later getWidth/getHeight calls
		 * reuse the cached options.
		 */
		public void readBounds() {
			if (options == null) {
				options = BitmapUtils.getBitmapOptions(stream);
			}
		}
		
		@Override
		public Bitmap decode(int fsample) throws IOException {
			// Decodes straight from the resolver without using the cached bounds.
			return BitmapUtils.decodeBitmap(stream, config, false, fsample);
		}

		@Override
		public int getWidth() {
			readBounds();
			return options.outWidth;
		}

		@Override
		public int getHeight() {
			readBounds();
			return options.outHeight;
		}
		
	}
}
