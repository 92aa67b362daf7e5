/*
 * Shows photo items through an ItemDisplay renderer that draws into this BitmapView and also
 * handles its touches. Tapping an item opens a dialog to choose a new photo, delete the item or
 * cancel. Choosing starts a gallery picker. The result comes back later as an "onActivityResult"
 * signal, and the chosen image is then loaded, given a white border and set on the item at
 * selectedIndex. selectedIndex is the shared state that links the dialog to that later result.
 * Item editing is turned off while the dialog is open and set back to allowMovement when it
 * closes.
 */
package com.selverel.libs.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.graphics.ItemDisplay;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.GalleryUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotosDisplay extends BitmapView implements ItemDisplay.ItemSelectedListener, SignalManager.SignalListener {

	Activity activity;
	ItemDisplay renderer;
	/**
	 * Index of the item the dialog acts on; -1 means none. The result path reads it, so it must
	 * still point at a live item when the picked photo arrives.
	 */
	int selectedIndex = -1;
	boolean allowMovement;
	GalleryUtils photoPicker;
	
	public PhotosDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		renderer = new ItemDisplay(getResources());
		setDrawable(renderer);
		setOnTouchListener(renderer);
		renderer.setSelectionListener(this);
		
		
		if (context instanceof Activity) {
			this.setActivity((Activity)context);
		}
	}

	
	public PhotosDisplay(Context context) {
		this(context, null);
	}

	@Override
	public void onContentSizeChanged(int w, int h) {
		super.onContentSizeChanged(w, h);
		renderer.setSize(w, h);
	}
	
	/**
	 * Passes the current matrix and view size to the renderer, so drawing and touch handling use
	 * the same mapping as the view.
	 */
	@Override
	public void notifyMatrixChanged(Matrix matrix) {
		super.notifyMatrixChanged(matrix);
		renderer.setTransform(matrix);
		renderer.setViewSize(getWidth(), getHeight());
	}

	public static String defaultPhotoUrl = "asset://polarbg.png";
	/**
	 * Cache shared by all instances. It is weak so the default bitmap can be collected, and
	 * getDefault reloads it when that happens.
	 */
	static WeakReference<Bitmap> defaultBitmap = null;
	
	@Override
	public void onItemSelected(ItemDisplay src, final int index) {
		// Turned off so items can't be moved while the choice is pending. The dismiss listener
		// below turns it back on.
		renderer.setEditable(false);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setTitle("Photo select");
		String choices[] = {"Choose Photo", "Delete", "Cancel"};

		this.selectedIndex = index;
		
		dialog.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						init();
						break;
					case 1: {
						// Uses the index captured when the dialog opened, not selectedIndex.
						renderer.removeItemAt(index); 
						selectedIndex = -1;
						break;
					}
					default:
						selectedIndex = -1;
						break;
				}
			}
		});
		
		AlertDialog ret = dialog.show();
		ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				renderer.setEditable(allowMovement);
			}
		});
	}

	public void init() {
		GalleryUtils.pickImageWithChooser(activity, PhotosDisplay.this);
	}
	
	/**
	 * The load is capped at 90000 pixels. If creating the bordered copy runs out of memory, bitmap
	 * still holds the loaded image without a border, and that is what gets set.
	 */
	public void setPhoto(String pathOrUri) {
		Bitmap bitmap = null;
	    try {
			final int maxPixels = 90000;
			bitmap = BitmapUtils.loadBitmapWithCache(pathOrUri, null, false, maxPixels);
			if (bitmap == null) {
				return;
			}
			Bitmap final_bitmap =  PhotosDisplay.addWhiteBorder(bitmap);
			// The original is recycled once the bordered copy exists, so only the copy stays in
			// memory.
			bitmap.recycle();
			bitmap = final_bitmap;
	    } catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
			DialogUtils.showMessageDialog(getContext(), "Not enough memory to load picture");
		}
	    if (bitmap != null) {
			renderer.getItem(selectedIndex).setBitmap(bitmap);
		}
	}

	public void setActivity(Activity activity) {
		 this.activity = activity;
	}

	
	@Override
	public void onSignal(Object source, Comparable<?> signal, Object[] args) {
		// photoPicker is non-null only while this block runs, which is the only time isPickerOpen
		// returns true.
		if (signal.equals("onActivityResult")) {
			if (activity == null) {
				// Falls back to the signal source when no activity was set, for example when the
				// view's context was not an Activity.
				activity = (Activity) source;
			}
			photoPicker = new GalleryUtils(activity, this);
			int requestCode = (Integer)args[0];
			int resultCode = (Integer)args[1];
			Intent data = (Intent) args[2];
	
			photoPicker.handleResult(requestCode, resultCode, data, new GalleryUtils.ErrorListener() {
				public void onResult(String error) {
					// have output
					if (error != null) {
						// A non-null string from the callback is used as the path or URI to load.
						setPhoto(error);
					}
				}
			});
			photoPicker = null;
		}
	}

	

	public void drawItems(Canvas canvas) {
		renderer.drawItems(canvas);
	}
	
	/**
	 * Returns the cached default bitmap or reloads it at up to 400*400 pixels. Any load failure
	 * becomes a RuntimeException, so callers never get null.
	 */
	public Bitmap getDefault() {
	Bitmap ret = null;

	if (defaultBitmap != null) {
		ret = defaultBitmap.get();

	}
	if (ret == null) {
		try {
			ret = BitmapUtils.loadBitmapWithCache(defaultPhotoUrl, null, false, 400*400);
		} catch (IOException e) {
			throw new RuntimeException("could not load " + defaultPhotoUrl, e);
		}
		if (ret == null) {
			throw new RuntimeException("could not load " + defaultPhotoUrl);
		} else {
			defaultBitmap = new WeakReference<Bitmap>(ret);
		}
	}

	return ret;
	}

	/**
	 * Fills the canvas black, draws a white rectangle inset by 2 px, then draws the image 20 px
	 * in. A 100x80 input gives a 140x120 result: a 2 px black outline, an 18 px white margin and
	 * the image at (20,20).
	 */
	static public Bitmap addWhiteBorder(Bitmap bmp) {
	final int border = 20;
	final int border2 = 2*border;
	final int borderLine = 2;

	final int width = bmp.getWidth() + border2;
	final int height = bmp.getHeight() + border2;
	Bitmap ret = Bitmap.createBitmap(width, height, bmp.getConfig());
	Canvas canvas = new Canvas(ret);

	canvas.drawARGB(255, 0, 0, 0);

	Rect rect = new Rect();
	rect.set(borderLine,borderLine, width-borderLine, height-borderLine);
	Paint paint = new Paint();
	paint.setColor(0xFFFFFFFF);
	canvas.drawRect(rect, paint);
	
	canvas.drawBitmap(bmp, border, border, null);

	return ret;
	}

	/**
	 * Removes every item from the renderer.
	 */
	public void loadMatrixValues() {
		renderer.clear();
	}

	public void addDefaultPhoto() {
		Bitmap original;
		try {
			original = getDefault();
		} catch (OutOfMemoryError e) {
			DialogUtils.showMessageDialog(getContext(), "Not enough memory to add photo");
			return;
		}
		// addDefaultPhoto catches only OutOfMemoryError. A RuntimeException from getDefault still
		// reaches the caller.
		renderer.addItemRandom(original);
	}


	public void setAllowMovement(boolean allowMovement) {
		this.allowMovement = allowMovement;
		this.renderer.setEditable(allowMovement);
	}


	public boolean isPickerOpen() {
		return photoPicker != null;
	}

	
}
