package com.selverel.cyzone.maquilladorvirtual.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.media.ImageSaver;
import com.selverel.utils.AppKeys;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The app's share and save steps: the share intents the main screen starts, and the copies of a
 * capture kept in the device's Pictures and Movies folders.
 */
public class ShareUtils
{
	private static final String TAG = "ShareUtils";
	// the folder inside Pictures and Movies that captures are saved in
	private static final String SAVE_FOLDER = "MaquilladorVirtual";
	private static final String IMAGE_NAME = "maquillaje";
	private static final String VIDEO_NAME = "video";

	/**
	 * A chooser sending the app's share text with its store link.
	 */
	public static Intent createShareTextIntent()
	{
		Context context = AppKeys.getContext();
		// getStoreUrl reads the AppKeys instance, made here if nothing has made it yet
		AppKeys.getInstance();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.mv_share_app_text, AppKeys.getStoreUrl()));
		return Intent.createChooser(intent, context.getString(R.string.mv_share_chooser_title));
	}

	/**
	 * A chooser sending the file at uri as the given mime type; null without a uri.
	 */
	public static Intent createShareIntent(Uri uri, String mimeType)
	{
		if (uri == null)
		{
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return Intent.createChooser(intent, AppKeys.getContext().getString(R.string.mv_share_chooser_title));
	}

	/**
	 * Saves the image as a new JPEG in Pictures/MaquilladorVirtual (ImageSaver: media store entry,
	 * toast); the callback gets the file. Call on the UI thread.
	 */
	public static void saveImage(Activity activity, Bitmap bitmap, ImageSaver.SaveCallback callback)
	{
		BitmapUtils.saveBitmapInBackground(activity, bitmap, IMAGE_NAME, callback, SAVE_FOLDER);
	}

	/**
	 * Copies the video at uri to a new file in Movies/MaquilladorVirtual off the UI thread, then on
	 * the UI thread asks the media scanner to list it, shows a toast and gives the callback the file,
	 * or null when it could not be copied.
	 */
	public static void saveVideo(final Activity activity, final Uri uri, final ImageSaver.SaveCallback callback)
	{
		final Context context = activity.getApplicationContext();
		ThreadUtils.executeOnPool(new Runnable()
		{
			@Override
			public void run()
			{
				File saved = null;
				if (uri != null)
				{
					try
					{
						File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/" + SAVE_FOLDER);
						dir.mkdirs();
						File file = ImageSaver.uniqueFile(dir, VIDEO_NAME, ".mp4");
						FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(uri), file);
						saved = file;
					}
					catch (IOException | SecurityException e)
					{
						Log.w(TAG, "video not saved: " + e);
					}
				}
				final File result = saved;
				ThreadUtils.runOnUiThreadSafely(new Runnable()
				{
					@Override
					public void run()
					{
						if (result != null)
						{
							context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(result)));
							Toast.makeText(context, context.getString(R.string.saved_to_disk, result.getName(), SAVE_FOLDER), Toast.LENGTH_SHORT).show();
						}
						if (callback != null)
						{
							callback.onSaved(result);
						}
					}
				});
			}
		});
	}
}
