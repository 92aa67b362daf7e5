/*
 * Starts the system camera so it writes a photo to the fixed file cam.jpg, then handles the
 * activity result. It resolves the photo's file and finds its rotation, first from the newest
 * MediaStore row added since capture whose size matches the file, then from Exif. It decodes the
 * photo and turns it upright. startCamera sets imageUri and captureTime, which handleResult and
 * getImagePath later read. handleResult sets rotation and holds the decoded bitmap until
 * takeBitmap hands it over. The static helpers rotate bitmaps by 90, 180 or 270 degrees, and after
 * an OutOfMemoryError they retry at half resolution through a JPEG kept in app-private storage.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.utils.ActivityPasser;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * A helper class to use the phone camera.
 * 1. call startCamera to take a photo.
 * 2. send the result to finishCapture to convert the result to a Bitmap.
 */

public class PhoneCameraHelper {
    private static final String TAG = "PhoneCameraHelper";
	/**
	 * The constructor replaces this value with requestCodeFor(argument), so results are matched
	 * against the code derived from that argument.
	 */
	public int requestCode = RequestCodes.getCode(this);
    /**
     * Milliseconds from System.currentTimeMillis(), and 0 until markCaptureTime runs;
     * queryMediaOrientation skips its lookup while it is 0.
     */
    private long captureTime;
    /**
     * Degrees produced by exifToDegrees in handleResult: always 0, 90, 180 or 270.
     */
    public int rotation;

    /**
     * Convenience method to obtain a phone camera request code.
     */
    public static int requestCodeFor(Object context)
    {
        return RequestCodes.getCode(PhoneCameraHelper.class, context);
    }

    /**
     * startCamera sets this. resolveImageUri only fills it while it is still null, so after a
     * camera start the returned intent's data is ignored.
     */
    private Uri imageUri = null;
    Bitmap bitmap = null;

    // Returns the loaded bitmap and clears the reference to it
    public Bitmap takeBitmap()
    {
        // Ownership passes to the caller, so a second call returns null until handleResult loads
        // another photo.
        Bitmap tmp = bitmap;
        bitmap = null;
        return tmp;
    }

    public PhoneCameraHelper(Object requestCodeInv) {
        requestCode = requestCodeFor(requestCodeInv);
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Records the time the camera was started.
     */
    public void markCaptureTime() {
        captureTime = System.currentTimeMillis();
    }
    public void resolveImageUri(Intent data)
    {
        if( imageUri == null )
        {
            if( data != null )
                imageUri = data.getData();
            // A missing URI, or one whose text is three characters or fewer, falls back to the
            // cam.jpg file that startCamera asks the camera to write.
            if (imageUri == null || imageUri.toString().length() <= 3) {
                imageUri = Uri.fromFile(FilePaths.getFile("cam.jpg"));
            }
        }
    }

    /**
	 * Starts the camera, writing the photo to a file.
     *
     * call finishCapture
	 */
	public boolean startCamera(Activity activity)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = FilePaths.getFile("cam.jpg");
        // EXTRA_OUTPUT makes the camera app save the full-size photo to this file, and imageUri
        // keeps the same location for the result handlers.
        intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(f) );

        imageUri = Uri.fromFile(f);

        boolean status = false;
        try
        {
            activity.startActivityForResult(intent, requestCode);
            status = true;
        }
        catch( Exception e )
        {
            DialogUtils.showToast("Camera not supported");
        }
        // This runs even when the launch failed, so captureTime always reflects the latest
        // attempt.
        markCaptureTime();
        return status;
	}

    public boolean startCamera(Fragment fragment)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = FilePaths.getFile("cam.jpg");
        intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(f) );

        imageUri = Uri.fromFile(f);

        boolean status = false;
        try
        {
            // The request goes through the fragment, so the result arrives at the fragment with
            // this helper's requestCode.
            fragment.startActivityForResult(intent, requestCode);
            status = true;
        }
        catch( Exception e )
        {
            DialogUtils.showToast("Camera not supported");
        }
        markCaptureTime();
        return status;
    }

	/**
     * This function translates ExifInterface orientation to degrees. Values that are already
     * 90, 180 or 270 degrees are passed through.
	 * @param exifOrientation (See {@link ExifInterface})
	 * @return The exif rotation converted to degrees on success, 0 if the orientation is unknown.
	 */
	public static int exifToDegrees(int exifOrientation) {

        // The Exif constants are 1 (normal), 6 (90), 3 (180) and 8 (270). The raw 90/180/270 cases
        // let MediaStore orientations, which are already degrees, pass through: 6 and 90 both give
        // 90. Mirrored or transposed Exif values fall to the default and give 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // No rotation. Got it.
                return 0;
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:  case 90:
                // 90 degrees.
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: case 180:
                // 180 degrees.
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: case 270:
                // 270 degrees.
                return 270;
            default:
                // Unknown orientation. Rotation is unknown!
                return 0;
        }
	}

    /**
	 * Looks up the orientation the MediaStore recorded for the photo taken since the capture time
	 * whose size matches the file at path.
	 * @return -1 on failure or if no matching image is found, otherwise the MediaStore orientation.
	 */
	public int queryMediaOrientation(String path, Activity act) {
        File file = new File(path);
        // The file size is the fingerprint used to pick the matching MediaStore row.
        long size = file.length();

        // date_added is stored in seconds, so captureTime is divided by 1000 and one second is
        // taken off as margin: a captureTime of 5,500 ms selects rows with date_added >= 4. Newest
        // rows come first.
        Cursor cursor = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.MediaColumns.SIZE  },
                "date_added>=?", new String[] { String.valueOf(captureTime / 1000 - 1)  },
                "date_added desc");

        if (cursor != null && captureTime != 0 && cursor.getCount() != 0 ) {
            while(cursor.moveToNext()){
                long imageSize = cursor.getLong(1);
                if (imageSize == size) {
                    // Column 0 is the ORIENTATION column, in degrees, from the first and newest
                    // row whose size matches.
                    return cursor.getInt(0);
                }
            }
        }

		return -1;
	}

    /**
     * Loads the captured photo and determines its rotation from the MediaStore, falling back to
     * the Exif values.
     * @return true if the bitmap was loaded
     */
    public boolean handleResult(Activity act, int requestCode, int resultCode, Intent intent) {

		// A different request code or a cancelled or failed result leaves every field unchanged.
		if (requestCode != this.requestCode) return false;
		if (resultCode != Activity.RESULT_OK) return false;

        resolveImageUri(intent);

        String path = FilePaths.getPathFromUri(imageUri);
        File photoFile = new File(path);

        Log.d(TAG, "filepath = " + path);

        act.getContentResolver().notifyChange(imageUri, null);

        int orientation = -1;
        String tagVal = null;
        try {
            // If ExifInterface throws, the MediaStore query is skipped too and orientation stays
            // -1, which exifToDegrees turns into 0 degrees.
            ExifInterface exif = new ExifInterface(path);
            orientation = queryMediaOrientation(path, act);

            // A MediaStore value of 0 is treated like a miss, so it falls back to Exif: MediaStore
            // 0 with Exif 6 gives 90 degrees.
            if( orientation <= 0 ) {
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }

            // The raw tag text is used only in the log lines below.
            tagVal = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        }
        catch( IOException e )
        {
        }

        if( tagVal == null ) tagVal = "(null)";

        // When the orientation is unknown, record it as 0 degrees.
        rotation = exifToDegrees(orientation);

        Log.d(TAG, "rotate orientation " + orientation + " = " + tagVal);
        Log.d(TAG, "photo is rotated by " + this.rotation);

        boolean didLoad = false;
		try
		{
			// Any decoding exception shows a toast and the method returns false instead of
			// throwing.
			bitmap = loadBitmap(photoFile);
			didLoad = bitmap != null;
		}
		catch (Exception e)
		{
			Toast.makeText(act, "Failed to load", Toast.LENGTH_SHORT).show();
			Log.e("Camera", e.toString());
		}

		return didLoad;
	}

    private Bitmap loadBitmap(File photoFile) throws FileNotFoundException, IOException {
        int rotation = getRotation();
        int pixels = BitmapUtils.getPixelCount();
        // Both branches decode within the BitmapUtils.getPixelCount() budget. The ARGB_8888 config
        // is requested only when no rotation will follow.
        return rotation != 0 ?
                BitmapUtils.decodeBitmap( photoFile, null, true, pixels ) :
                BitmapUtils.decodeBitmap( photoFile, Bitmap.Config.ARGB_8888, true, pixels );
    }

	/**
	 * Rotates a Bitmap.
	 * @param source The Bitmap to rotate.
	 * @param degrees The number of degrees by which to rotate the Bitmap.
	 * @return A new Bitmap containing the rotated source Bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int degrees) {

		// Brings degrees into 0..359: -90 becomes 270 and 450 becomes 90.
		while( degrees < 0 ) {
			degrees += 360;
		}
		while( degrees >= 360 ) {
			degrees -= 360;
		}
		if( degrees == 0 ) {
			return source;
		}
		// A non-multiple of 90 throws before source is checked, even for a null bitmap.
		if( degrees % 90 != 0 )
		{
			throw new InvalidParameterException("degrees = " + degrees + " rotate() only supports multiples of 90");
		}

        if( degrees != 90 && degrees != 180 && degrees != 270 )
        {
            throw new RuntimeException("invalid angle " + degrees + " expected multiple of 90");
        }

        if( source == null )
        {
            DialogUtils.showToast("Could not rotate picture");
            return null;
        }

        int width = 0, height = 0;
        // A quarter turn swaps the sides: a 400x300 source rotated by 90 gives a 300x400 output.
        if( degrees % 180 == 0 ) {
            width = source.getWidth();
            height = source.getHeight();
        }
        else {
            width = source.getHeight();
            height = source.getWidth();
        }

		Bitmap.Config config = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);

        // Canvas rotation turns around the origin and moves content to negative coordinates, so
        // the canvas is shifted first. At 90, a source point (x, y) ends up at (width - y, x),
        // which lies inside the output.
        if( degrees == 90 ) {
            canvas.translate(width, 0);
        }
        else
        if( degrees == 180 ) {
            canvas.translate(width, height);
        }
        else
        if( degrees == 270 ) {
            canvas.translate(0, height);
        }
        canvas.rotate(degrees, 0, 0);

		canvas.drawBitmap(source, 0, 0, null);

        // Except for the unchanged return at 0 degrees, the source is recycled, so callers must
        // use only the returned bitmap.
        source.recycle();
		return bitmap;
	}

    /**
     * Same rotation as rotateBitmap, but an OutOfMemoryError triggers a retry on a downsampled
     * copy. Angles that are not multiples of 90 throw RuntimeException here.
     */
    public static Bitmap rotateBitmapWithRetry(Bitmap source, Context act, int degrees) {

        while( degrees < 0 ) {
            degrees += 360;
        }
        while( degrees >= 360 ) {
            degrees -= 360;
        }
        if( degrees == 0 ) {
            return source;
        }

        if( degrees != 90 && degrees != 180 && degrees != 270 )
        {
            throw new RuntimeException("invalid angle " + degrees + " expected multiple of 90");
        }

        Bitmap bitmap = null;
        try {
            if (source == null) {
                DialogUtils.showToast("Could not rotate picture");
                return null;
            }

            int width = 0, height = 0;
            if (degrees % 180 == 0) {
                width = source.getWidth();
                height = source.getHeight();
            } else {
                width = source.getHeight();
                height = source.getWidth();
            }

            Bitmap.Config config = Bitmap.Config.ARGB_8888;

            bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);

            if (degrees == 90) {
                canvas.translate(width, 0);
            } else if (degrees == 180) {
                canvas.translate(width, height);
            } else if (degrees == 270) {
                canvas.translate(0, height);
            }
            canvas.rotate(degrees, 0, 0);

            canvas.drawBitmap(source, 0, 0, null);

            source.recycle();
            return bitmap;
        }
        catch( OutOfMemoryError e )
        {
            // once the rotated bitmap has been allocated, it is the one that gets downsampled
            if( bitmap != null ) {
                source = bitmap;
            }
            try {

                if( source.isRecycled() )
                {
                    Log.e(TAG, "theFace.isRecycled()!!");
                }

                System.gc();

                // Each retry halves both sides, so a 4000x3000 photo retries at 2000x1500. The
                // recursion repeats on each further OutOfMemoryError and returns null if the
                // temporary file cannot be written or read.
                return rotateBitmapWithRetry(downsample(source, act, 2), act, degrees);
            } catch (IOException e2) {
                Log.e(TAG, e2.getMessage());
                return null;
            }
        }
    }

    /**
     * With factor 2 the bitmap is saved as a quality-90 JPEG to the private file "resizingTheFace"
     * and recycled. Larger factors ignore the bitmap and decode that same file again, so a
     * factor-2 call must come first or openFileInput throws FileNotFoundException. inSampleSize
     * divides each side by the factor, and each OutOfMemoryError doubles it: 2, 4, 8.
     */
    public static Bitmap downsample( Bitmap source, Context context, int scaleDown) throws IOException {
        Log.d(TAG, "scaleDown = " + scaleDown);
        if(scaleDown == 2) {
            FileOutputStream resizingFace = context.openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
            source.compress(Bitmap.CompressFormat.JPEG, 90, resizingFace);
            resizingFace.close();
            source.recycle();
        }
        else {
            source = null;
        }

        FileInputStream inputReadResizing = context.openFileInput("resizingTheFace");

        Bitmap output;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = scaleDown;
            output = BitmapFactory.decodeStream(inputReadResizing, null, options);

            inputReadResizing.close();

        }catch(OutOfMemoryError e)
        {
            Log.d(TAG, "handled OutOfMemoryError: " + e.getMessage());
            inputReadResizing.close();
            System.gc();
            output = downsample(source, context, scaleDown * 2);
        }
        return output;
    }

    public static int readExifOrientation( String filePath )
    {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A file with no orientation tag reads as ORIENTATION_NORMAL, which exifToDegrees
            // turns into 0.
            return exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        catch( IOException e )
        {

            return -1; // returned when we could not read degrees
        }
    }

	public static int getRotationForPath(String filePath)
	{
		int exifOrientation = readExifOrientation(filePath);
		// A read failure gives -1, which exifToDegrees turns into 0, so an unreadable file is left
		// unrotated.
		return PhoneCameraHelper.exifToDegrees( exifOrientation );
	}

    public static Bitmap rotateByExif(Bitmap bitmap, String srcFile) {
        int rotation = getRotationForPath(srcFile);
        // A bitmap that needs no rotation is returned as the same object, not recycled.
        return rotation != 0 ? rotateBitmapWithRetry(bitmap, AppKeys.getContext(), rotation) : bitmap;
    }

    public static Bitmap decodeFile( String filePath ) throws FileNotFoundException, IOException
    {
        return loadRotatedBitmap(filePath, BitmapUtils.getPixelCount());
    }

    /**
     * A null path throws NullPointerException and a failed decode throws IOException, so a
     * successful call never returns null. The bitmap is rotated with the application context from
     * AppKeys.
     */
    public static Bitmap loadRotatedBitmap(String filePath, int maxPixels) throws FileNotFoundException, IOException
    {
        if(filePath == null)
            throw new NullPointerException("filePath should not be null");

        Bitmap tmp = BitmapUtils.loadBitmapWithCache(filePath, Bitmap.Config.ARGB_8888, true, maxPixels);

        if(tmp == null) throw new IOException("could not load bitmap: " + filePath);

        int rotation = getRotationForPath(filePath);
        if(rotation != 0) return rotateBitmapWithRetry(tmp, AppKeys.getContext(), rotation);

        return tmp;
    }

    public boolean finishCapture(Activity act, int requestCode, int resultCode, Intent intent, Intent next) {
        Bitmap bitmap = getRotatedResult(act, requestCode, resultCode, intent);
        if(bitmap == null) return false;
        // The next activity receives an already rotated bitmap under "image" and the rotation it
        // was given under "rotate".
        ActivityPasser.putObject("image", bitmap);
        ActivityPasser.putObject("rotate", getRotation());
        act.startActivity(next);
        return true;
    }

    public Bitmap getRotatedResult(Activity act, int requestCode, int resultCode, Intent intent) {
        if( !handleResult(act, requestCode, resultCode, intent) ) return null;
        // takeBitmap clears the helper's reference, so the rotated result belongs only to the
        // caller.
        return rotateBitmapWithRetry(takeBitmap(), act, getRotation());
    }

    /**
     * Runs the same request and result checks and URI resolution as handleResult, but returns the
     * path without decoding the photo or reading its rotation; it returns null when the code does
     * not match or the result is not OK.
     */
    public String getImagePath( Activity act, int requestCode, int resultCode, Intent intent)
    {
        if( requestCode != this.requestCode ) return null;
        if( resultCode != Activity.RESULT_OK ) return null;

        resolveImageUri(intent);

        String path = FilePaths.getPathFromUri(imageUri);

        Log.d(TAG, "filepath = " + path);

        act.getContentResolver().notifyChange(imageUri, null);

        return path;
    }
}
