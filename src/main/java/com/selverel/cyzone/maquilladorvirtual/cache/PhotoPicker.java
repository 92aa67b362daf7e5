/*
 * Lets an activity get a bitmap from the system gallery chooser, the camera or the Google+ picker,
 * and reports the outcome to a delegate. The activity and delegate are held weakly, so each
 * callback checks them for null first. The start methods launch an external activity and set busy.
 * The result returns through onSignal as an "onActivityResult" signal, and onSignal unpacks it
 * into handleResult, which clears busy and routes by request code. Gallery results go to
 * GalleryUtils with this picker as listener, and its onResult feeds loadPhoto. Camera results are
 * decoded by PhoneCameraHelper, and Google+ results are decoded on a BitmapLoadTask.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.FacebookManager;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.signal.SignalManager.SignalListener;
import com.selverel.libs.tasks.BackgroundTask;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.GalleryUtils;
import com.selverel.utils.GalleryUtils.ErrorListener;
import com.selverel.utils.GalleryUtils.ResolveTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

public class PhotoPicker implements SignalListener, ErrorListener
{
	final static String TAG = PhotoPicker.class.getSimpleName();
	public interface Delegate {
		void onPhotoFailed(PhotoPicker photoPicker);
		void onPhotoCancelled(PhotoPicker photoPicker);
		void onPhotoReady(PhotoPicker photoPicker, Bitmap bmp);
		void onPhotoLoaded(PhotoPicker photoPicker, Bitmap bmp, Uri source);
	}
	/**
	 * Weak references mean the caller must keep its own strong reference to the delegate and
	 * activity; once either is collected, callbacks and dialogs are skipped.
	 */
	private WeakReference<Delegate> delegateRef = new WeakReference<Delegate>(null);
	WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

	PhoneCameraHelper cameraHelper;

	Activity getActivity() {
		return activityRef.get();
	}

	/**
	 * Request code for the Google+ pick; handleResult compares against it to send that result to
	 * BitmapLoadTask.
	 */
	int pickRequestCode = RequestCodes.getCode(this, 1);

	/**
	 * Set when a pick starts and cleared at the top of handleResult, whatever the outcome.
	 */
	boolean busy;
	public boolean isBusy() {
		return busy;
	}

	public static boolean isUrl(String photoLocPath) {
		return photoLocPath.contains("http://") || photoLocPath.contains("https://") || photoLocPath.contains("ftp://");
	}

	/**
	 * Null arguments are rejected at construction because the later callbacks would otherwise be
	 * dropped without any notice.
	 */
	public PhotoPicker(Activity activity, Delegate delegate) {

		if (activity == null)
			throw new NullPointerException("activity cannot be null.");
		if (delegate == null)
			throw new NullPointerException("delegate cannot be null.");
		this.activityRef = new WeakReference<>(activity);
		this.delegateRef = new WeakReference<>(delegate);
		this.busy = false;
	}

	/**
	 * Save the given bitmap to a file as PNG
	 * @return true if the save was successful
	 */
	public static boolean saveBitmap( Bitmap bitmap, File file) {
		// Returns false for a null bitmap or file, or when opening or closing the stream fails.
		if (bitmap == null || file == null)
			return false;

		boolean success = true;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		finally {
			// Releases the stream when an exception skips the close above; after a normal close
			// this second close does nothing visible.
			IOUtils.closeQuietly(out);
		}
		return success;
	}

	public void register() {
		// The chooser's result comes back later through onSignal, not through a return value.
		GalleryUtils.pickImageWithChooser(getActivity(), PhotoPicker.this);
		busy = true;
	}

	public void launchCamera() {
		cameraHelper = new PhoneCameraHelper(this);
		// busy is true only if the helper reports that the camera was actually started.
		busy = cameraHelper.startCamera(getActivity());
	}

	/**
	 * Starts nothing itself: it either shows the no-internet dialog or marks the picker busy.
	 */
	public void checkConnectivity() {
		if (!DeviceInfo.isNetworkConnectedNow()) {
			if (getActivity() != null)
				DialogUtils.showTitledResDialog(getActivity(),
						R.string.dialogok_nointernet_title,
						R.string.dialogok_nointernet_message);
		}
		else {
			busy = true;
		}
	}

	public void pickFromGooglePlus() {
		Intent intent = new Intent(android.content.Intent.ACTION_PICK);
		// Restricting the intent to the Google+ package makes it fail with
		// ActivityNotFoundException when that app is absent, and that case is turned into a toast.
		intent.setPackage("com.google.android.apps.plus");
		intent.setType("image/*");
		busy = true;
		try {
			getActivity().startActivityForResult(intent, pickRequestCode);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showToastRes(R.string.google_plus_app_not_available);
		}
	}



	//meant to handle results from local image picker (either from OS's dialog OR via camera)
	@Override
	public void onSignal(Object emitter, Comparable<?> signal, Object[] args) {
		// Only the activity-result signal is handled; args hold the request code, result code and
		// data intent, in that order.
		if (signal.equals("onActivityResult")) {

			handleResult(SignalManager.toInt(args[0]), SignalManager.toInt(args[1]), (Intent)args[2]);
		}
	}

	void handleResult(int requestCode, int resultCode, Intent data) {
		// A cancel from the camera request reports onPhotoCancelled, and a cancel from any other
		// request reports onPhotoFailed. Every branch below requires RESULT_OK, so a cancelled
		// result stops here.
		busy = false;
		if (resultCode == Activity.RESULT_CANCELED) {
			Delegate delegate = delegateRef.get();
			if (delegate != null) {
				if (requestCode == PhoneCameraHelper.requestCodeFor(this))
					delegate.onPhotoCancelled(this);
				else
					delegate.onPhotoFailed(this);
			}
		}

		// Gallery result: GalleryUtils resolves it and calls back onResult on this picker.
		if (requestCode == GalleryUtils.requestCodeFor(getActivity(), this) && resultCode == Activity.RESULT_OK) {
			GalleryUtils gutils = new GalleryUtils(getActivity(), this);
			gutils.handleResult(requestCode, resultCode, data, this);
		}
		else if (requestCode == FacebookManager.REQUEST_CODE_PUBLISH && resultCode == Activity.RESULT_OK) {
			try {
				loadPhoto(data.getDataString());
			} catch (NullPointerException e)
			{
				Delegate delegate = delegateRef.get();
				if (delegate != null)
					delegate.onPhotoFailed(this);
				e.printStackTrace();
			}
		}
		else {
			if (requestCode == PhoneCameraHelper.requestCodeFor(this) && resultCode == Activity.RESULT_OK) {
				// The helper is recreated when it is missing, so a camera result can still be read
				// without the instance launchCamera built. It is cleared after one use.
				if (cameraHelper == null)
					cameraHelper = new PhoneCameraHelper(this);
				Bitmap bitmap = null;
				if (getActivity() != null)
					bitmap = cameraHelper.getRotatedResult(getActivity(), requestCode, resultCode, data);
				cameraHelper = null;

				if (bitmap != null) {
					Delegate delegate = delegateRef.get();
					if (delegate != null)
						delegate.onPhotoReady(this, bitmap);
					return;
				}
				// Reached only when no bitmap came back; the camera-failure dialog is shown and
				// the delegate is not called.
				if (getActivity() != null)
					DialogUtils.showTitledResDialog(getActivity(),
							R.string.dialogok_camera_fail_title,
							R.string.dialogok_camera_fail_message);
			}
			if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {
				final Uri photoUri = data.getData();/*the `data` Intent param already contains the uri*/
				GalleryUtils galleryUtils = new GalleryUtils(getActivity(), "googleplus");
				// The picked URI is wrapped in a resolve task, and BitmapLoadTask resolves and
				// decodes it off the calling thread.
				final ResolveTask resolveTask = GalleryUtils.createResolveTask(photoUri);

				new BitmapLoadTask(resolveTask).start();
			}
		}
	}


	//retrieve the actual path from the URI obtained from the gallery.
	String getPathFromUri(Context context, Uri uri)
	{
		// Queries the media DATA column for the URI and returns its first row's value; the cursor
		// is closed in finally even if the lookup throws.
		Cursor cursor = null;
		try {
			//create result columns array
			String[] proj = { MediaStore.Images.Media.DATA };
			//query external content provider for result matching URI
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst(); //move to returned result
			return cursor.getString(column_index); //return result
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The string reported by GalleryUtils is treated as the photo path.
	 */
	@Override
	//hands the reported path on to loadPhoto
	public void onResult(String error) {
		loadPhoto(error);
	}

	void loadPhoto(String path)
	{
		// A null path and a web path without network each end with a dialog only; the delegate
		// gets no failure callback in these cases.
		if (path == null) {
			if (getActivity() != null) {
				DialogUtils.showTitledResDialog(getActivity(),
						R.string.dialogok_bad_photo_title,
						R.string.dialogok_bad_photo_message);
			}
		}
//ensure user has internet if trying to load over the web
		else if (isUrl(path) && !DeviceInfo.isNetworkConnectedNow()) {
			if (getActivity() != null) {
				DialogUtils.showTitledResDialog(getActivity(),
						R.string.dialogok_needinternet_photo_title,
						R.string.dialogok_needinternet_photo_message);
			}
		}
		else {
			Bitmap bmp = null;
			try {
				// Decoded with rotation applied and bounded by MemoryManager's large-bitmap size.
				bmp = PhoneCameraHelper.loadRotatedBitmap(path,
						MemoryManager.getLargeBitmapSize());
			} catch (FileNotFoundException e) {
			    if (getActivity() != null) {
					DialogUtils.showTitledResDialog(getActivity(),
							R.string.dialogok_bad_photo_title,
							R.string.dialogok_bad_photo_message);
				}
			} catch (IOException e) {
			    if (getActivity() != null) {
					DialogUtils.showTitledResDialog(getActivity(),
							R.string.dialogok_bad_photo_title,
							R.string.dialogok_bad_photo_message);
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory shows its own dialog and tells MemoryManager, then falls
				// through with a null bitmap.
				if (getActivity() != null) {
					DialogUtils.showTitledResDialog(getActivity(),
							R.string.dialogok_nomem_photo_title,
							R.string.dialogok_nomem_photo_message);
				}
				MemoryManager.onOutOfMemory(true);
				bmp = null;

			}

			// onPhotoLoaded fires only on a successful decode, with a file URI built from the
			// path.
			Delegate delegate = delegateRef.get();
			if (bmp != null && delegate != null) {
				delegate.onPhotoLoaded(this, bmp, Uri.fromFile(new File(path)));
			}
		}
	}


	/**
	 * Splits a Google+ pick into two steps: runInBackground resolves and decodes the image, and
	 * its result is handed to onFinished, which passes it to deliver.
	 */
	class BitmapLoadTask extends BackgroundTask
	{
		ResolveTask source;

		public BitmapLoadTask(ResolveTask source) {
			super();
			this.source = source;
		}

		@Override
		protected Object runInBackground() {
			return loadBitmap();
		}

		@Override
		protected void onFinished(Object o) {
			deliver((Bitmap)o);
		}



		//resolves the picked image's path and decodes it, returns a bitmap (or null on failure)
		protected Bitmap loadBitmap()
		{
			// The URI is resolved to a file path inside this background task before decoding.
			source.runWithin(this);

			String filePath = (String)source.getResult();
			Bitmap photoBitmap = null;


			try {
				photoBitmap = PhoneCameraHelper.decodeFile(filePath);
			}
			//handle failure to load bitmap
			catch (FileNotFoundException e) {
				e.printStackTrace();//null-return
			} catch (IOException e) {
				e.printStackTrace();//null-return
			} catch (NullPointerException e) {
				e.printStackTrace();//null-return
			}
			return photoBitmap;
		}

		/**
		 * A null bitmap becomes onPhotoFailed; a decoded one becomes onPhotoLoaded with a null
		 * source, since only the URI and no file path is known here.
		 */
		protected void deliver(Bitmap bitmap)
		{
			Delegate delegate = delegateRef.get();
			if (delegate != null) {
				if (bitmap == null)
					delegate.onPhotoFailed(PhotoPicker.this);
				else
					delegate.onPhotoLoaded(PhotoPicker.this, bitmap, null);
			}
		}

	}


}
