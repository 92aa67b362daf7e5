package com.selverel.libs.media;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.utils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * Saves a bitmap as a JPEG in the background, then shows a toast and calls the callback on the UI
 * thread.
 */
public class ImageSaver extends AsyncTask<Void, Void, Integer> {

  final static String TAG = ImageSaver.class.getSimpleName();

  public static interface SaveCallback {
    public void onSaved(File savedFile);
  }

  public SaveCallback callback;

  public String fileName = "photo"; // without .jpg a unique number and .jpg are appended
  public String folderName; // folder within Pictures to save results in
  public Bitmap bitmap;

  public File savedFile; // file after saving

  // context for displaying toasts
  public Context context;

  @Override
  protected Integer doInBackground(Void... params) {
    return saveInBackground(params);
  }

  @Override
  protected void onPostExecute(Integer result) {
    notifySaved(result);
  }

  protected Integer saveInBackground(Void... params) {
    try {
      saveImage();
    } catch (IOException e) {
      e.printStackTrace();
      savedFile = null;
    }
    // Always returns 0, even when saving failed, so the result says nothing about success.
    return 0;
  }

  protected void notifySaved(Integer result) {
    // savedFile is null here if the bitmap was null or writing failed: no toast, and the callback
    // gets null.
    if (savedFile == null) {
      if (callback != null) {
        callback.onSaved(null);
      }
      return;
    }
    String fileNameNoJpg = savedFile.getName().replace(".jpg", "");

    String msgLogCat = "File saved as " + fileNameNoJpg
        + " in " + folderName + " folder.";

    String msgToast = context.getString(
        R.string.saved_to_disk,
        savedFile.getName().replace(".jpg", ""),
        folderName
    );

    Toast.makeText(context, msgToast, Toast.LENGTH_SHORT).show();

    if (callback != null) {
      callback.onSaved(savedFile);
    }
  }

  /**
   * Writes the bitmap as a JPEG into Pictures/folderName and notifies the media scanner.
   */
  public void saveImage() throws IOException {

    if (bitmap == null) {
      Log.e(TAG, "bitmap must not be null - aborting saveImage task");
      return;
    }

    File sdCard = Environment.getExternalStorageDirectory();

    // create destination folder if it does not exist
    File dir = new File(sdCard.getPath() + "/Pictures/" + folderName + "/");
    if (dir.exists() == false || dir.isDirectory() == false) {
      dir.mkdirs();
    }

    File file;
    // A name that already ends in .jpg is used as given and an existing file of that name is
    // written over; any other name gets the next free number, e.g. photo3.jpg after photo1.jpg and
    // photo2.jpg.
    if (fileName.endsWith(".jpg")) {
      file = new File(dir, fileName);
    } else {
      // Numbering only looks at files that already exist, so two saves running at once can pick
      // the same number.
      file = uniqueFile(dir, fileName, ".jpg");
    }
    savedFile = file;
    Log.d("FinAct", "filepath: " + file.getPath());

    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    out.close();

    // The constructor starts the media scan or insert on the UI thread; onScanCompleted only
    // writes a log line.
    MediaScanNotifier notifier = new MediaScanNotifier(context, file, dir);
    notifier.onScanCompleted();
  }

  /**
   * @return file named baseName followed by the next unused number and extension
   */
  public static File uniqueFile(File dir, final String baseName, final String extension) {
    // Starting from 0 means an empty or unreadable folder gives number 1.
    int max = 0;

    // listFiles returns null if dir is not a readable directory, which the null check below allows
    // for.
    File[] matches = dir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {

        int lastSlash1 = name.lastIndexOf("/");
        int lastSlash2 = name.lastIndexOf("\\");
        int lastSlash = Math.max(lastSlash1, lastSlash2);
        String path = name.substring(lastSlash + 1);

        return path.startsWith(baseName)
            && path.endsWith(extension);
      }
    });

    if (matches != null) {
      for (File match : matches) {
        String matchNumber = match.getName();
        matchNumber = matchNumber.replaceAll("/", ""); // remove slashes
        // replaceAll treats baseName and extension as regular expressions, so the dot in ".jpg"
        // matches any character.
        matchNumber = matchNumber.replaceAll(baseName, "");
        matchNumber = matchNumber.replaceAll(extension, "");
        int number = -1;
        try {
          // A name that is left empty or holds letters fails to parse and is skipped, e.g.
          // "photo.jpg" leaves "".
          number = Integer.parseInt(matchNumber);
        } catch (NumberFormatException e) {
          // ignore this match, it doesn't have a number
          // e.g. output_daily.json's "daily.json" matches "output" prefix and ".json" suffix
          continue;
        }
        max = Math.max(max, number);
      }
    }
    int nextId = max + 1;
    File file = new File(dir.getAbsolutePath() + "/" + baseName + nextId + extension);

    return file;
  }

  /**
   * ensure new image is visible in Android Gallery
   */
  public static class MediaScanNotifier {

    public MediaScanNotifier(final Context context,
        final File file,
        File folder) {

      Uri imageUri = Uri.fromFile(file);
      String path = file.getPath();

      // KitKat and later insert a MediaStore row as well; older versions only broadcast a scan
      // request.
      boolean useLegacyMethod = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

      if (!useLegacyMethod) {
        // Throws straight away on the calling thread if the file was not written.
        if (!file.exists()) {
          throw new RuntimeException("Save Image: file does not exist: " + file.getPath());
        }

        ThreadUtils.runOnUiThreadSafely(new Runnable() {
          @Override
          public void run() {
            addToMediaStore(context, file);
          }
        });
      } else {
        ThreadUtils.runOnUiThreadSafely(new Runnable() {
          @Override
          public void run() {
            scanFile(context, file);
          }
        });
      }
    }

    public void onScanCompleted() {
      Log.d(TAG, "MediaScannerNotifier was ran");
    }

    @TargetApi(19)
    public void addToMediaStore(final Context context, final File file) {
      // Both media methods throw unless they are on the UI thread, so the constructor posts them
      // there.
      if (!ThreadUtils.isOnUiThread()) {
        throw new RuntimeException("Save Image: save operation is not on UI thread");
      }

      Uri imageUri = Uri.fromFile(file);

      Intent msIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      msIntent.setData(imageUri);
      context.sendBroadcast(msIntent);

      // add contents to image store
      ContentValues image = new ContentValues();
      image.put(MediaStore.Images.Media.TITLE, file.getName());
      image.put(MediaStore.Images.Media.DESCRIPTION, "Saved Image");
      image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
      image.put(MediaStore.Images.Media.BUCKET_ID,
          file.toString().toLowerCase(Locale.US).hashCode());
      image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
          file.getName().toLowerCase(Locale.US));
      image.put("_data", file.getAbsolutePath());

      Uri res =
          context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    @TargetApi(11)
    public void scanFile(Context context, File file) {
      if (!ThreadUtils.isOnUiThread()) {
        throw new RuntimeException("Save Image: save operation is not on UI thread");
      }

      Uri imageUri = Uri.fromFile(file);
      Intent msIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      msIntent.setData(imageUri);
      context.sendBroadcast(msIntent);
    }
  }
}
