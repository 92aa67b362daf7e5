package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for GreenDroid's AsyncImageView (the library is not served): an ImageView that
 * downloads the image at its URL on a background thread and shows it once decoded.
 */
public class AsyncImageView extends ImageView {

	static final String TAG = AsyncImageView.class.getSimpleName();

	String url;
	boolean loaded;

	public AsyncImageView(Context context) {
		super(context);
	}

	public void setUrl(String url) {
		this.url = url;
		reload();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Downloads the image again unless it is already shown.
	 */
	public void reload() {
		final String requested = url;
		if (requested == null || loaded)
			return;

		// Each load starts its own thread and caches nothing, unlike GreenDroid, whose image
		// loader shares a cache between views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap decoded = null;
				try {
					InputStream in = new URL(requested).openStream();
					try {
						decoded = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "could not load " + requested + ": " + e);
				}
				final Bitmap bitmap = decoded;
				post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && requested.equals(url)) {
							setImageBitmap(bitmap);
							loaded = true;
						}
					}
				});
			}
		}).start();
	}
}
