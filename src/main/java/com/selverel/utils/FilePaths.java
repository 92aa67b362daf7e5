package com.selverel.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import com.selverel.libs.bitmap.Preconditions;
import org.apache.commons.io.IOUtils;

public final class FilePaths {
  private static final String TAG = "FilePaths";

  /**
   * Accepts files whose text after the last dot, lowercased, is png, jpg or jpeg; isImageFile
   * reuses the same extension rule.
   */
  public static class ImageFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      boolean retVal = false;
      String fileName = file.getName();
      if (fileName == null || fileName.equals("")) return retVal;
      String ext = getExtension(fileName);
      if (ext.equals("png")) retVal = true;
      else if (ext.equals("jpg")) retVal = true;
      else if (ext.equals("jpeg")) retVal = true;
      return retVal;
    }
    
    public static String getExtension(String path) {
      // The greedy regex drops everything up to and including the last dot, so "a.b.JPG" gives
      // "jpg". A name with no dot comes back whole and lowercased, so a file named just "png" is
      // accepted.
      return path.replaceAll(".*\\.", "").toLowerCase(Locale.US);
    }
  }

  /**
   * Matches files whose name minus its last extension equals the pattern, ignoring case.
   * setPattern must be called before accept; while the pattern is null, nothing matches.
   */
  public static class FileNameFilter implements FileFilter {
    private String pattern;

    public static String stripExtension(String path) {
      int dotPos = path.lastIndexOf(".");
      // dotPos > 0 leaves names starting with a dot, such as ".nomedia", unchanged, and only the
      // last extension is cut: "a.b.c" gives "a.b".
      return dotPos > 0 ? path.substring(0, dotPos) : path;
    }
    
    public void setPattern(String newPattern) {
      // Both the pattern and the file name in accept are lowercased with the same locale, which is
      // what makes the match case-insensitive.
      pattern = newPattern.toLowerCase(Locale.US);
    }

    @Override
    public boolean accept(File file) {
      String fileName = file.getName();
      if (fileName == null || fileName.length() <= 0) return false;

      return stripExtension(fileName).toLowerCase(Locale.US).equals(pattern);
    }
  }
  
  /** 
   * Sets the context to use. Only use if there is no other way to get a context.
   * Instead consider use {@link AppKeys#setContext(Context)}
   */
  @Deprecated
  public static void setContext(Context context) {
	  // The error is logged on every call, but the given context is stored only while AppKeys has
	  // none.
	  Log.e(TAG, "You should not use FilePaths.setContext()");
	  if (AppKeys.getContext() == null) {
		  AppKeys.setContext(context);
	  }
  }
  
  public static Context getContext() {
	  return AppKeys.getContext();
  }

  /**
   * A non-null string from the provider's DATA column wins; otherwise the URI's own path part is
   * returned. A null uri throws at getPath before getDataColumn's null check is reached.
   */
  public static String getPathFromUri(Uri uri) {
    String path = uri.getPath();
    String columnPath = getDataColumn(uri);
    if (columnPath != null) path = columnPath;
    return path;
  }

  private static String getDataColumn(Uri uri) {
    if (uri == null) {
      return null;
    }

    String[] projection = {MediaStore.MediaColumns.DATA};
    Cursor cursor = null;
    try {
      // The query throws IllegalArgumentException when the provider lacks the DATA column; that is
      // caught, the cursor stays null and the method returns null.
      cursor = AppKeys.getContext().getContentResolver().query(uri, projection, null, null, null);
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
      Log.e(TAG, "Column " + projection[0] + " cannot be found in " + uri.toString());
    }
    
    if (cursor != null) {
      try {
        if (cursor.getCount() != 0) {
          // If the column is still missing here, the IllegalArgumentException propagates to the
          // caller, but the finally block closes the cursor first.
          int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
          cursor.moveToFirst();
          if (cursor.getCount() == 0) return null;
          if (cursor.getColumnCount() <= column_index) return null;
          return cursor.getString(column_index);
        }
      }
      finally {
        IOUtils.closeQuietly(cursor);
      }
    }
    return null;
  }
  
  
  /**
   * Opens an input stream, supporting several formats for filePath:
   * <ul> 
   * <li>file:// indicates that it is a file on the sdcard.</li>
   * <li>asset:// indicates that is a file in the assets folder.</li>
   * <li>content:// (or any kind of URI) indicates that it is a uri, which is then resolved by the ContentProvider</li>
   * <li>anything else - indicates on the sdcard as well. </li>
   * </ul>
   */
  public static InputStream openInputStream2(String filePath) throws IOException {
    InputStream stream = null;
    if (filePath.startsWith("file://")) {
      String canonical = filePath.substring("file://".length());
      stream = new FileInputStream(canonical);
    }
    else if (filePath.startsWith("asset://")) {
      String canonical = filePath.substring("asset://".length());
      stream = AppKeys.getContext().getAssets().open(canonical);
    }
    else if (filePath.matches("^[a-zA-Z0-9]+:\\/\\/.*$")) {
      Uri uri = Uri.parse(filePath);
      stream = AppKeys.getContext().getContentResolver().openInputStream(uri);
    }
    else {
      stream = new FileInputStream(filePath);
    }
    return stream;
  }
  
  public static File getFile(String filename) {
	  File file = new File(getStorageDir(), filename);
	  return file;
  }

  /**
   * The external files directory is used only when AppKeys reports storage permission; otherwise
   * the internal files directory is used, and the method throws if both are null.
   */
  public static File getStorageDir() {
	  File storageDir = FilePaths.getContext().getExternalFilesDir(null);
	  if (!AppKeys.hasStoragePermission()) storageDir = null;
	  if (storageDir == null) storageDir = FilePaths.getContext().getFilesDir();
	  if (storageDir == null) throw new RuntimeException("Cannot find a valid directory assigned to this app.");
	  return storageDir;
  }

  public static int getNextFileIndex(File dir, String filePrefix) {
	  return getNextFileIndex(dir, filePrefix, (Integer[]) null);
  }
  
  /**
   * Returns one more than the highest index found among the blacklist and files named prefix_N,
   * with a minimum of 1.
   */
  public static int getNextFileIndex(File dir, String filePrefix, Integer[] blackList) {
    if (dir == null) throw new NullPointerException("Directory is null");
    if (!dir.isDirectory()) throw new IllegalArgumentException("File dir is not a directory");
    // An empty prefix is matched against files named "NewFile_N".
    if (TextUtils.isEmpty(filePrefix)) filePrefix = "NewFile";
    
    int newFileIndex = 1;
    if (blackList != null && blackList.length > 0) {
        // Example: blacklist {3, -1, 7} starts at 8; a blacklist of only {-1} starts at the floor
        // of 1.
        int maxSoFar = Collections.max(Arrays.asList(blackList));
        newFileIndex = Math.max(maxSoFar + 1, 1);
    }
    
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        String fileName = file.getName();
        // Every extension is removed, so "Photo_3.thumb.jpg" is compared as "Photo_3".
        fileName = removeAllExtensions(fileName);
        int splitIndex = fileName.lastIndexOf("_");
        // Skips names with no underscore, or whose only underscore is the first character.
        if (splitIndex <= 0) continue;
        
        // The prefix is everything before the last underscore, so "My_Photo_4" belongs to the
        // prefix "My_Photo".
        String prefix = fileName.substring(0, splitIndex);
        if (prefix.equals(filePrefix)) {
          // Non-digit runs become spaces and the last digit run is the index: "Photo_12" becomes "
          // 12", which splits to ["", "12"], giving 12. A name with no digits becomes " ", which
          // splits to an empty array and is skipped.
          String suffix = fileName.replaceAll("[^0-9]+", " ");
          String[] parts = suffix.split(" ");
          if (parts == null || parts.length == 0) continue;
          
          int fileIndex = Integer.parseInt(parts[parts.length - 1]);
          // newFileIndex only ever grows, so the result is the overall maximum plus one, whatever
          // order listFiles returns.
          if (fileIndex >= newFileIndex) {
            newFileIndex = fileIndex + 1;
          }
        }
      }
    }
    return newFileIndex;
  }
  
  /**
   * Creates a file name with the prefix and an index above the indices of the excluded
   * names and of the existing files with that prefix.
   */
  public static String createUniqueFileNameExcluding(File dir, String filePrefix, String[] excluded) {
	  // Excluded names without a numeric suffix become -1, which can never raise the start above
	  // 1.
	  Integer[] blackList = new Integer[excluded.length];
	  for (int i = 0; i < excluded.length; i++) {
		  blackList[i] = parseFileIndex(excluded[i]);
	  }
	  // Example: excluded {"Shot_2", "Shot_9"} and an existing "Shot_4.png" give a start of 10; 4
	  // does not exceed it, so the result is "Shot_10".
	  String fileName = filePrefix + "_" + getNextFileIndex(dir, filePrefix, blackList);
	  // Only the bare name, without any extension, is checked for existence.
	  Preconditions.checkState(!new File(dir, fileName).exists(), "File should not exist just yet");
	  return fileName;
  }
  
  private static int parseFileIndex(String fileName) {
	  int index = fileName.lastIndexOf("_");
	  // Gives -1 when there is no underscore or it is the last character ("a_"); a non-numeric
	  // suffix such as "a_x" also ends as -1 after the log.
	  if (index < 0 || index >= fileName.length() - 1) {
	    return -1;
	  }
	  
	  int number = -1;
	  try {
		  number = Integer.parseInt(fileName.substring(index + 1));
	  }
	  catch (NumberFormatException nfe) {
		  Log.d(TAG, "invalid fileName: " + fileName);
	  }
	  return number;
  }

  /**
   * Uses the next available index for file names with the supplied prefix.
   * Example: "BeforeAfter_14" which won't exist just yet.
   */
  public static String createUniqueFileName(File dir, String filePrefix) {
    // Example: with "BeforeAfter_13.jpg" and "BeforeAfter_2.png" in dir, the index is 14.
    String fileName = filePrefix + "_" + getNextFileIndex(dir, filePrefix);
    Preconditions.checkState(!new File(dir, fileName).exists(), "File should not exist just yet");
    return fileName;
  }

  public static boolean hasExtension(String filePath) {
    int dotPos = filePath.lastIndexOf(".");
    int slashPos = filePath.lastIndexOf("/");
    // Counts as an extension only when the last dot falls after the last slash: "dir.v2/file" is
    // false, while "name." and ".hidden" are true.
    return (dotPos != -1 && (slashPos < 0 || slashPos <= dotPos));
  }
  
  public static boolean isImageFile(String path) {
    String extension = ImageFileFilter.getExtension(path);
    return extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg");
  }

  public static String removeExtension(String filePath) {
    int dotPos = filePath.lastIndexOf(".");
    int slashPos = filePath.lastIndexOf("/");
    // Uses the same test as hasExtension and cuts only the last extension: "a/b.tar.gz" becomes
    // "a/b.tar".
    return (dotPos != -1 && (slashPos < 0 || slashPos <= dotPos)) ? filePath.substring(0, dotPos) : filePath;
  }

  public static String removeAllExtensions(String filePath) {
    // Repeats until the last path segment has no dot: "b.tar.gz" becomes "b", and ".hidden"
    // becomes an empty string.
    while (hasExtension(filePath))
      filePath = removeExtension(filePath);
    return filePath;
  }

  public static String appendExtension(String fileName, String extName) {
    // A leading dot on extName is dropped, so ".png" and "png" both turn "a.tar.gz" into "a.png".
    // An empty extName throws from substring.
    if (extName.substring(0, 1).equals(".")) extName = extName.substring(1);
    // remove any extension the filename has, before appending the new one.
    return removeAllExtensions(fileName) + "." + extName; 
  }

  public static String getExtension(String filePath) {
    // Unlike ImageFileFilter.getExtension, this returns everything after the first dot of the last
    // segment, skipping leading dots. For "/x/.a.tar.gz" the search starts at "a" and returns
    // "tar.gz".
    int index = filePath.lastIndexOf("/");
    if (index < 0) index = 0;
    else index += 1;
    
    while (filePath.substring(index, index + 1).equals(".")) {
      index++;
    }
    
    index = filePath.indexOf(".", index);
    if (index < 0) return null;
    // A trailing dot, as in "name.", yields null just like a missing dot.
    if (index >= filePath.length() - 1) return null;
    return filePath.substring(index + 1);
  }
  
  public static String getFileName(String filePath) {
    // Adding one turns "no slash" (-1) into 0, so a bare name is returned whole.
    int index = filePath.lastIndexOf("/");
    index += 1;
    
    if (index < 0) return filePath;
    return filePath.substring(index);
  }

  /**
   * Deletes the files in the directory whose names without extension match the given name.
   */
  public static int deleteFiles(String siblingDir, String siblingName) {
    // Deletes files in siblingDir whose name minus its last extension equals siblingName minus its
    // last extension, ignoring case, and returns how many were deleted. "IMG_1.jpg" removes
    // IMG_1.png and img_1.JPG, but not "IMG_1.jpg.bak".
    if (siblingDir == null) throw new NullPointerException("dir must not be null");
    
    if (siblingName.startsWith("file://")) {
      siblingName = siblingName.substring("file://".length());
    }
    
    FileNameFilter filter = new FileNameFilter();
    String strippedFileName = FileNameFilter.stripExtension(siblingName);
    filter.setPattern(strippedFileName);
    File file = new File(siblingDir);
    // listFiles returns null when the path is not a readable directory, which yields a count of 0.
    File[] files = file.listFiles(filter);
    int numberDeleted = 0;
    
    if (files != null) {
      for (File f : files) {
        if (f.delete()) {
          Log.d(TAG, "Deleted " + f.getAbsolutePath());
          numberDeleted++;
        }
        else {
          Log.d(TAG, "Failed to delete " + f.getAbsolutePath());
        }
      }
    }
    return numberDeleted;
  }
  
  public static int deleteSiblingFiles(String fileName) {
    File file = new File(fileName);
    // A bare name has no parent, so getParent returns null and deleteFiles throws
    // NullPointerException.
    return FilePaths.deleteFiles(file.getParent(), file.getName());
  }

  /**
   * Returns a directory that can be used for caching temporary files.
   */
  public static File getCacheDir() {
    Context context = getContext();
    // The external cache is preferred; the internal cache is used when external storage is
    // unavailable.
    File cacheDir = context.getExternalCacheDir();
    if (cacheDir == null) {
      cacheDir = context.getCacheDir();
    }
    return cacheDir;
  }
  
  public static void clearCache() {
    final Context context = getContext();
    // deleteRecursively removes both cache directories themselves, not only their contents; any
    // exception from either pass is swallowed.
    try {
      // Delete the cache in both locations.
      File cacheDir = context.getCacheDir();
      if (cacheDir != null && cacheDir.isDirectory()) {
        deleteRecursively(cacheDir);
      }
      cacheDir = context.getExternalCacheDir();
      if (cacheDir != null && cacheDir.isDirectory()) {
        deleteRecursively(cacheDir);
      }
    }
    catch (Exception e) {
    }
  }
  
  /**
   * Depth-first: children go before their directory, and the first failure returns false at once,
   * leaving later siblings and the directory in place. A null file returns false.
   */
  public static boolean deleteRecursively(File file) {
    boolean succeeded = false;
    if (file != null) {
      if (file.isDirectory()) {
        String[] children = file.list();
        if (children != null) {
          for (int i = 0; i < children.length; i++) {
            succeeded = deleteRecursively(new File(file, children[i]));
            if (!succeeded) return false;
          }
        }
      }
      succeeded = file.delete();
    }
    return succeeded;
  }

  public static boolean clearDirectory(File dir) {
    boolean succeeded = false;
    if (dir != null) {
      // The directory is recreated empty only after a full deletion; the mkdir result is ignored,
      // and the return value reflects only the deletion.
      succeeded = deleteRecursively(dir);
      if (succeeded) {
        dir.mkdir();
      }
    }
    return succeeded;
  }

  public static boolean moveFile(File sourceFile, File destFile) {
    // renameTo fails in cases such as moves across mount points. The fallback copies the bytes and
    // then deletes the source.
    boolean moved = sourceFile.renameTo(destFile);
    if (!moved) {
        FileInputStream sourceStream = null;
        FileOutputStream destStream = null;
        try {
	        sourceStream = new FileInputStream(sourceFile);
	        destStream = new FileOutputStream(destFile);
	        IOUtils.copy(sourceStream, destStream);
	        // moved becomes true only after a complete copy, so any exception leaves it false and
	        // the source untouched.
	        moved = true;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        IOUtils.closeQuietly(sourceStream);
        IOUtils.closeQuietly(destStream);
        if (moved) {
        	// delete the source file since it was actually copied
            if (!sourceFile.delete()) {
            	Log.e(TAG, "when moving could not delete file " + sourceFile);
            }
        }
    }
    return moved;
  }

  public static boolean copyAssetToFile(String assetName, File file) {
    boolean success = false;
    // A null or empty asset name returns false without touching the target file.
    if (assetName != null && assetName.length() != 0) {
      if (assetName.startsWith("asset://")) {
        assetName = assetName.substring("asset://".length());
      }
      InputStream inputStream = null;
      FileOutputStream outputStream = null;
      try {
        // An existing directory at the target becomes a caught IOException and a false result. A
        // null file throws inside the try and is also reported as false.
        if (file.exists() && !file.isFile()) {
          throw new IOException(file.getPath() + " must be a file.");
        }
        inputStream = AppKeys.getAssetManager().open(assetName);
        outputStream = new FileOutputStream(file);
        IOUtils.copy(inputStream, outputStream);
        success = true;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } catch (NullPointerException npe) {
        npe.printStackTrace();
      } finally {
    	IOUtils.closeQuietly(inputStream);
    	IOUtils.closeQuietly(outputStream);
      }
      // A copy that fails after writing has started deletes the target file, even if it existed
      // before the call.
      if (!success && outputStream != null) {
        file.delete();
      }
    }
    return success;
  }
  
  // Returns whether the given asset path contains any assets.
  
  public static boolean hasAssetChildren(String assetPath) {
    boolean hasChildren = false;
    if (assetPath != null && assetPath.length() != 0) {
    	String assetDir = assetPath;
    	if (assetPath.startsWith("asset://")) assetDir = assetPath.substring("asset://".length());
    	String[] assetPaths = null;
    	try {
    		assetPaths = AppKeys.getAssetManager().list(assetDir);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	// An empty or failed listing gives false; copyAssetDirectory relies on this to tell asset
    	// folders from asset files.
    	hasChildren = (assetPaths != null && assetPaths.length != 0);
    }
    return hasChildren;
  }

  /**
   * Copies the tree recursively and returns false for null or empty arguments, an empty listing,
   * an interrupt, or the first failed entry. Entries with no children and no extension are
   * skipped, so empty asset folders are not recreated.
   */
  public static boolean copyAssetDirectory(String assetDir, File dir) {
    boolean success = false;
    if (assetDir != null && assetDir.length() != 0 && dir != null) {
      if (!dir.exists()) {
        // mkdir creates only the last level; if the parent is missing, the isDirectory check below
        // fails and the method returns false.
        dir.mkdir();
      }
      if (assetDir.startsWith("asset://")) {
        assetDir = assetDir.substring("asset://".length());
      }
      String[] assetPaths = null;
      try {
        assetPaths = AppKeys.getAssetManager().list(assetDir);
      }
      catch (IOException e) {
    	e.printStackTrace();
      }
      if (assetPaths != null && assetPaths.length > 0 && dir.isDirectory()) {
        String assetName;
        for (String assetPath : assetPaths) {
          // Interruption is checked between entries; returning here leaves a partial copy in dir.
          if (Thread.currentThread().isInterrupted()) {
            return false;
          }
          assetName = assetDir + "/" + assetPath;
          if (hasAssetChildren(assetName)) {
            File directory = new File(dir, assetPath);
            success = copyAssetDirectory(assetName, directory);
            if (!success) return false;
          }
          else {
            String extension = FilePaths.getExtension(assetPath);
            if (extension == null) {
              Log.d(TAG, "No extension found. Skipping asset: " + assetName);
              continue;
            }
            File file = new File(dir, assetPath);
            success = copyAssetToFile(assetName, file);
            if (!success) return false;
          }
        }
        // true is reached only when the listing had entries and every copied entry succeeded.
        success = true;
      }
    }
    return success;
  }

  public static boolean copyFile(File source, File dest) {
    boolean success = true;
    // File.equals compares path strings, so one file reached through two different paths is not
    // detected here.
    if (source.equals(dest)) {
      Log.d(TAG, "Same file: " + source.getPath() + " and " + dest.getPath());
      return success;
    }

    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      if (dest.exists() && !dest.isFile()) {
        throw new IOException(dest.getPath() + " must be a file.");
      }
      if (!source.isFile()) {
        throw new IOException(source.getPath() + " must exist and be a file.");
      }
      inputStream = new FileInputStream(source);
      outputStream = new FileOutputStream(dest);
      IOUtils.copy(inputStream, outputStream);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      success = false;
    } catch (NullPointerException npe) {
      npe.printStackTrace();
      success = false;
    } finally {
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(outputStream);
      // A non-null output stream means dest was opened, and possibly truncated, so a failed copy
      // removes the partial file.
      if (!success && outputStream != null) {
        dest.delete();
      }
    }
    return success;
  }

  /**
   * Returns true for an empty or unlistable source directory; entries that are neither files nor
   * directories are skipped.
   */
  public static boolean copyDirectory(File sourceDir, File destDir) {
    if (sourceDir == null || destDir == null) {
      return false;
    }
    boolean success = false;
    if (!destDir.exists()) {
      destDir.mkdir();
    }
    if (sourceDir.isDirectory() && destDir.isDirectory()) {
      File[] files = sourceDir.listFiles();
      if (files != null) {
        for (File file : files) {
          if (Thread.currentThread().isInterrupted()) {
            return false;
          }
          else if (file.isDirectory()) {
            File directory = new File(destDir, file.getName());
            success = copyDirectory(file, directory);
            if (!success) return false;
          }
          else if (file.isFile()) {
            File destFile = new File(destDir, file.getName());
            success = copyFile(file, destFile);
            if (!success) return false;
          }
        }
      }
      success = true;
    }
    return success;
  }

  public static boolean isAssetPath(String path) {
    return path.startsWith("asset://");
  }
  
  public static boolean isFilePath(String path) {
    return path.startsWith("file://") || path.startsWith("/") || path.indexOf(":") < 0;
  }
  
  public static String stripScheme(String src) {
    String str = src;
    int schemeIndex = str.indexOf("://");
    if (schemeIndex >= 0) {
      str = str.substring(schemeIndex + 3);
    }
    return str;
  }
  
  /**
   * Checks whether an asset exists.
   */
  public static boolean assetExists(String assetPath) {
    assetPath = stripScheme(assetPath); // strip asset://
    assetPath = stripScheme(assetPath); // strip file://
    AssetManager assetManager = AppKeys.getAssetManager();
    boolean exists = false;
    InputStream stream = null;
    
    try {
      // open throws IOException for a missing asset, and also for a folder, which is why exists2
      // checks hasAssetChildren first.
      stream = assetManager.open(assetPath);
      exists = stream != null;
    }
    catch (IOException ioException) {
    }
    finally {
		IOUtils.closeQuietly(stream);
    }
    return exists;
  }
  
  public static boolean exists2(String path) {
    boolean exists = false;
    if (FilePaths.isFilePath(path)) {
      path = stripScheme(path);
      exists = new File(path).exists();
    }
    else if (FilePaths.isAssetPath(path)) {
      exists = FilePaths.hasAssetChildren(path) || assetExists(path);
    }
    else {
      return false;
    }
    return exists;
  }
  
  public static String[] listPaths(String path) {
    String[] properPaths = null;

    if (path.startsWith("asset://")) {
      AssetManager assetManager = AppKeys.getAssetManager();
      String subPart = stripScheme(path);
      String[] paths = null;
      try {
        paths = assetManager.list(subPart);
      }
      catch (IOException e) {
        // A failed asset listing returns null, the same as an empty one.
        return properPaths;
      }

      if (paths.length != 0) {
        properPaths = new String[paths.length];
        int index = 0;
        for (String subPath : paths) {
          properPaths[index++] = path + "/" + subPath;
        }
      }
    }
    else if (FilePaths.isFilePath(path)) {
      String filePath = stripScheme(path);
      File dir = new File(filePath);
      String[] paths = dir.list();
      if (paths != null && paths.length != 0) {
        properPaths = new String[paths.length];
        int index = 0;
        for (String subPath : paths) {
          properPaths[index++] = filePath + "/" + subPath;
        }
      }
    }
    
    return properPaths;
  }

}
