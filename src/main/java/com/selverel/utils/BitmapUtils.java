/*
 * Decodes Android bitmaps from files or assets within a pixel budget based on device memory, and
 * also copies, rescales, mirrors, joins and saves them as JPEGs. Paths become StreamProvider
 * objects that can be reopened, because decoding reads the source twice: calculateSampleSize reads
 * only the bounds, then decodeBitmap opens a fresh stream for the pixels. The static budget in
 * size is set from the memory class when the class loads, and setSize or setSizeFor can replace
 * it. Saving goes through SaveBitmapTask, which writes under the external Pictures folder,
 * broadcasts a media scan, then shows a toast and calls an OnSavedListener.
 */
package com.selverel.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selverel.geometry.MathUtils;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.bitmap.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@Deprecated
public class BitmapUtils{
   private static final String TAG = "BitmapUtils";

   public static final int DEFAULT_SIZE = 64;

   /**
    * Pixel budget shared by all callers through getSize. The static block fills it from the memory
    * class, so with a 64 MB class it starts at 64 * 1,440,000 / 64 = 1,440,000 pixels.
    */
   private static int size;

   static{
      setSizeFor(1440*1000, DEFAULT_SIZE);
   }

   public static void setSize(int n){
      // Budgets below 4 are rejected, so a setSizeFor call that computes a tiny value throws here:
      // memory class 1, 100 pixels and divider 64 give 1.
      if(n < 4){
         throw new IllegalArgumentException("n must be >= 4; given: " + n);
      }
      size = n;
   }

   public static void setSizeFor(int numPixels, double divider){
      if(numPixels < 4){
         throw new IllegalArgumentException("n must be >= 4; given: " + numPixels);
      }

      // The product is formed in double before the int cast, so memory class times numPixels
      // cannot overflow int; the quotient is truncated.
      setSize(((int)((double)DeviceInfo.getMemoryClassMb() * numPixels / divider)));
   }

   public static int getSize(){
      return size;
   }

   public static int computeSize(double divider, Bitmap.Config config){
      // Budget in pixels is the memory class in MB, times divider, times how many pixels of this
      // config fit in one MB. With ARGB_8888, 64 MB and divider 0.25 this gives 64 * 0.25 *
      // 262,144 = 4,194,304.
      int size = (int)(DeviceInfo.getMemoryClassMb() * divider * (1024 * 1024 / getBytesPerPixel(config)));
      return size;

   }

   public static int getSquareSize(int size){
      return computeSquareSize(size, DEFAULT_SIZE);
   }

   public static int computeSquareSize(int size, double divider){
      if(size < 4){
         throw new IllegalArgumentException("Size must be 4 or greater. Given: " + size);
      }
      // Treats size as an edge length and scales its square by the memory class, so
      // getSquareSize(1200) on a 64 MB device gives 64 * 1,440,000 / 64 = 1,440,000. The square is
      // computed in int before the conversion to double.
      return (int)((double)DeviceInfo.getMemoryClassMb() * (size * size) / divider);
   }

   public static int getBytesPerPixel(Bitmap bitmap){
      return getBytesPerPixel(bitmap.getConfig());
   }

   public static int getBytesPerPixel(Bitmap.Config config){
      // A null config yields -1 rather than a guessed width.
      if(null == config)
         return -1;

      switch(config){
         case ALPHA_8:
            return 1;
         case RGB_565:
         case ARGB_4444:
            return 2;
         case ARGB_8888:
         // Any config not listed above is counted as 4 bytes.
         default:
            return 4;
      }
   }

   public static int calculateSampleSize(String filePath, int maxResolution){
      return calculateSampleSize(getStreamProvider(filePath), maxResolution);
   }

   public static int calculateSampleSize(final StreamProvider rs, int maxResolution){
      if(rs == null){
         Log.e(TAG, "ReopenableStream was null.");
         return -1;
      }

      // A negative maxResolution is a forced sample size rather than a budget. -4 returns 4
      // without opening the stream, and -3 throws because it is not a power of two.
      if(maxResolution < 0){
         maxResolution = -maxResolution;

         if(!MathUtils.isPowerOf(2, maxResolution))
            throw new IllegalArgumentException(
                  "Magnitude of negative pixel count must be power of two.");

         return maxResolution;
      }

      // First decode with inJustDecodeBounds=true to check dimensions
      boolean success = true;
      BitmapFactory.Options options = null;
      InputStream inputStream = null;
      try{
         options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         inputStream = rs.openStream();
         BitmapFactory.decodeStream(inputStream, null, options);
         // Closing here and again in finally does no harm: the second close is quiet, and it also
         // covers the paths where decoding threw.
         inputStream.close();

      }catch(FileNotFoundException e){
         e.printStackTrace();
         success = false;
      }catch(IOException e){
         e.printStackTrace();
         success = false;
      } finally {
         IOUtils.closeQuietly(inputStream);
      }

      int sampleSize = 1;
      if(success){
         if(maxResolution > 0){
            // Halves each side by doubling sampleSize until the integer-divided area fits. For
            // 4000x3000 with a budget of 1,440,000, sample 2 gives 3,000,000 and sample 4 gives
            // 750,000, so 4 is returned. A maxResolution of 0 skips the loop and leaves 1.
            do{
               int cur = (options.outWidth / sampleSize) * (options.outHeight / sampleSize);
               if(cur > maxResolution){
                  sampleSize *= 2;
               }
            }while((options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxResolution);
         }
      }else{
         Log.e(TAG, "Failed to calculate sample scale.");
         // -1 tells the caller that the bounds pass could not read the source.
         sampleSize = -1;
      }
      return sampleSize;
   }

   public static Bitmap createBitmap(int width, int height, Bitmap.Config config){
      final Bitmap b = Bitmap.createBitmap(width, height, config);
      if(b == null){
         // A null result is reported as OutOfMemoryError, the same error a failed allocation
         // throws.
         throw new OutOfMemoryError("Echoing silent out of memory error");
      }
      return b;
   }
   /**
    * How to use:
    * BitmapUtils.StreamProvider rs = BitmapUtils.getStreamProvider(filePath);
    * BitmapFactory.Options options = new BitmapFactory.Options();
    * options.inSampleSize = BitmapUtils.calculateSampleSize(rs,
    * BitmapUtils.getSize());
    */

   public interface StreamProvider{
      /**
       * Each call must return a new stream positioned at the start, because decodeBitmap and
       * decodeBounds open one per pass and close what they get.
       */
      InputStream openStream() throws IOException, FileNotFoundException;
   }

   public static class AssetStreamProvider implements StreamProvider{
      /**
       * Both fields start null, so with the no-argument constructor the setters must run before
       * openStream.
       */
      AssetManager assets = null;
      String assetName = null;

      public AssetStreamProvider(){

      }

      public AssetStreamProvider(AssetManager am, String assetName){
         assets = am;
         this.assetName = assetName.startsWith("asset://") ? assetName.substring("asset://"
               .length()) : assetName;
      }

      public void setAssets(AssetManager am){
         assets = am;
      }

      public void setAssetName(String assetName){
         this.assetName = assetName;
      }

      @Override
      public InputStream openStream() throws IOException{
         if(null == assetName){
            throw new NullPointerException("asset file is null");
         }

         return assets.open(assetName);
      }
   }

   public static class FileStreamProvider implements StreamProvider{
      File file;

      public FileStreamProvider(File file){
         this.file = file;
      }

      /**
       * new File(null) throws NullPointerException, so the null check in openStream is reached
       * only through the File constructor.
       */
      public FileStreamProvider(String path){
         this(new File(path));
      }

      @Override
      public InputStream openStream() throws IOException, FileNotFoundException{
         if(null == file){
            throw new NullPointerException("file is null");
         }
         return new FileInputStream(file);
      }

   }

   public static StreamProvider getStreamProvider(String path){
      return getStreamProvider(path, AppKeys.getContext().getAssets());
   }

   public static StreamProvider getStreamProvider(String path, AssetManager assets){
      StreamProvider sp;
      if(path.startsWith("asset://")){
         sp = new AssetStreamProvider(assets, path);
      }else{
         if(path.startsWith("file://")){
            path = path.substring("file://".length());
         }
         sp = new FileStreamProvider(path);
      }
      return sp;
   }

   @Deprecated
   public static Bitmap loadBitmap(String filename, int maxResolution) throws FileNotFoundException,
      IOException{
      // Goes through the StreamProvider overload, which squares maxResolution, so 1200 here means
      // a budget of 1,440,000 pixels. ensureMutable may then swap the decoded bitmap for an
      // ARGB_8888 copy.
      Bitmap b = loadBitmap(filename, Bitmap.Config.ARGB_8888, maxResolution);
      return ensureMutable(b);
   }

   public static Bitmap loadMutableBitmap(String filename, int maxResolution) throws FileNotFoundException,
      IOException{
      // Unlike the overload above, maxResolution is passed to decodeBitmap unchanged as a pixel
      // count.
      Bitmap b = loadBitmap2(filename, Bitmap.Config.ARGB_8888, maxResolution);
      return ensureMutable(b);
   }

   @Deprecated
   public static Bitmap loadBitmap(String filename, Bitmap.Config bitmapConfig, int maxResolution)
      throws FileNotFoundException, IOException{
      return loadBitmap(new File(filename), bitmapConfig, maxResolution);
   }

   public static Bitmap loadBitmap2(String filename, Bitmap.Config bitmapConfig, int maxResolution)
      throws FileNotFoundException, IOException{
      return loadBitmap2(new File(filename), bitmapConfig, maxResolution);
   }

   @Deprecated
   public static Bitmap loadBitmap(File file, Bitmap.Config bitmapConfig, int maxResolution)
      throws FileNotFoundException, IOException{
      return loadBitmap(new FileStreamProvider(file), bitmapConfig, maxResolution);
   }

   public static Bitmap loadBitmap2(File file, Bitmap.Config bitmapConfig, int maxResolution)
      throws FileNotFoundException, IOException{
      // The "2" variants call decodeBitmap directly, so maxResolution is a pixel count. The
      // loadBitmap variants route through loadBitmap(StreamProvider, ...) and treat it as an edge
      // length.
      return decodeBitmap(new FileStreamProvider(file), bitmapConfig, maxResolution);
   }

   @Deprecated
   public static Bitmap loadAssetBitmap(AssetManager assetManager, String assetName,
      Bitmap.Config bitmapConfig, int maxResolution) throws IOException{
      return loadBitmap(new AssetStreamProvider(assetManager, assetName), bitmapConfig, maxResolution);
   }

   public static Bitmap loadAssetBitmap2(AssetManager assetManager, String assetName,
      Bitmap.Config bitmapConfig, int maxResolution) throws IOException{
      return decodeBitmap(new AssetStreamProvider(assetManager, assetName), bitmapConfig, maxResolution);
   }

   public static Bitmap loadAssetBitmap(String assetName, Bitmap.Config bitmapConfig, int maxResolution)
      throws IOException{
      // Takes its AssetManager from AppKeys and uses the pixel-count meaning of maxResolution.
      return loadAssetBitmap2(AppKeys.getAssetManager(), assetName, bitmapConfig, maxResolution);
   }

   @Deprecated
   public static Bitmap loadBitmap3(String filenameOrAssetName, Bitmap.Config bitmapConfig,
      int maxResolution) throws IOException{
      return loadBitmap(getStreamProvider(filenameOrAssetName), bitmapConfig, maxResolution);
   }

   public static Bitmap loadBitmapIfPathSet(String path, Bitmap.Config bitmapConfig, int maxResolution)
      throws IOException{
      // A null or empty path gives null instead of an exception, so callers must check the result.
      if(TextUtils.isEmpty(path)){
         Log.w(TAG, "Bitmap path is null or empty");
         return null;
      }
      return decodeBitmap(getStreamProvider(path), bitmapConfig, maxResolution);
   }

   public static Bitmap loadBitmap(String path){
      try{
         // A null config leaves the pixel format to BitmapFactory, and -1 takes the negative
         // branch of calculateSampleSize, which skips the bounds pass. An IOException becomes an
         // unchecked RuntimeException carrying the path.
         return loadBitmapIfPathSet(path, null, -1);
      }catch(IOException e){
         throw new RuntimeException("could not load " + path, e);
      }
   }

   public static Bitmap recreateBitmap(Bitmap dest, int width, int height){
      Bitmap.Config config = null;
      // When the size matches, the existing bitmap is returned with its pixels untouched.
      if(null != dest && dest.getWidth() == width && dest.getHeight() == height){
         return dest;
      }else if(null != dest){
         config = dest.getConfig();
         // The old bitmap is recycled before allocating, so the caller must switch to the returned
         // one. Its config is kept, with ARGB_8888 used when there is no old bitmap or no config.
         dest.recycle();
      }

      if(config == null){
         config = Bitmap.Config.ARGB_8888;
      }
      dest = Bitmap.createBitmap(width, height, config);

      return dest;
   }

   @Deprecated
   public static Bitmap loadBitmap(StreamProvider rs, Bitmap.Config bitmapConfig, int maxResolution)
      throws IOException{
      // Squares an edge length into a pixel budget, so 800 becomes 640,000.
      return decodeBitmap(rs, bitmapConfig, maxResolution * maxResolution);
   }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public static Bitmap decodeBitmap(final StreamProvider rs, Bitmap.Config bitmapConfig,
      int maxResolution) throws IOException{
      // This opens the stream once for bounds, and the pixel decode below opens it again. A -1
      // from a failed bounds pass is passed on as inSampleSize.
      int sampleSize = calculateSampleSize(rs, maxResolution);

      IOException e = null;

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      options.inPreferredConfig = bitmapConfig;
      // inMutable exists from API 11, which the TargetApi annotation covers. On older devices the
      // bitmap comes back in whatever state BitmapFactory returns, and ensureMutable can copy it.
      if(DeviceInfo.getSdkVersion() >= 11)
         options.inMutable = true;

      Bitmap bitmap = null;
      InputStream inputStream = null;
      try{
         inputStream = rs.openStream();
         bitmap = BitmapFactory.decodeStream(inputStream, null, options);
         inputStream.close();
      }catch(FileNotFoundException e1){
         e = e1;
         e1.printStackTrace();
      }catch(IOException e1){
         e = e1;
         e1.printStackTrace();
      } finally {
         IOUtils.closeQuietly(inputStream);
      }

      if(null != e){// throwing the exception of the exceptional kind
         // A read failure is rethrown as a plain IOException carrying only the message. A decode
         // that returns null, such as for data BitmapFactory cannot parse, is reported as an
         // IOException too.
         throw new IOException(e.getMessage());
      }else if(null == bitmap){
         throw new IOException("Bitmap failed to decode");
      }
      return bitmap;

   }

   public static BitmapFactory.Options decodeBounds(StreamProvider rs){
      return decodeBounds(rs, null);
   }

   public static BitmapFactory.Options decodeBounds(String filePath){
      return decodeBounds(getStreamProvider(filePath));
   }

   public static BitmapFactory.Options decodeBounds(StreamProvider rs, BitmapFactory.Options options){

      if(options == null)
         options = new BitmapFactory.Options();
      // Options passed in keep inJustDecodeBounds set to true, so a caller reusing them for a real
      // decode must reset it.
      options.inJustDecodeBounds = true;
      InputStream is = null;
      // Failures are swallowed, so if the stream cannot be opened the options come back without
      // bounds filled in. Callers should check outWidth and outHeight.
      try{
         is = rs.openStream();
         BitmapFactory.decodeStream(is, null, options);
         is.close();

      }catch(FileNotFoundException e){
      }catch(IOException e){
      } finally{
         IOUtils.closeQuietly(is);
      }
      return options;
   }

   public static BitmapFactory.Options decodeBounds(AssetManager am, String assetName){
      return decodeBounds(new AssetStreamProvider(am, assetName));
   }

   public static BitmapFactory.Options decodeBounds2(String fileName){
      return decodeBounds(new FileStreamProvider(fileName));
   }

   public static Bitmap ensureMutable(Bitmap orig){
      if(orig == null){
         throw new NullPointerException("trying to make a null bmp mutable");
      }else if(!orig.isMutable() || orig.getConfig() != Bitmap.Config.ARGB_8888
         || (DeviceInfo.getSdkVersion() < 12 && !orig.hasAlpha())){
         // A copy is made when the bitmap is immutable, is not ARGB_8888, or lacks alpha below SDK
         // 12. The original is then recycled, so callers must use only the returned bitmap;
         // otherwise the same instance comes back.
         Bitmap copy = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_8888);
         final Canvas canvas = new Canvas(copy);
         canvas.drawBitmap(orig, 0, 0, null);
         orig.recycle();
         return copy;
      }
      return orig;
   }

   public static Bitmap copyBitmap(Bitmap orig){
      return copyBitmap(orig, null, true);
   }

   public static Bitmap copyBitmap(Bitmap orig, Config config){
      return copyBitmap(orig, config, true);
   }

   public static Bitmap copyBitmap(Bitmap orig, Config config, boolean mutable){
      Config origConfig = orig.getConfig();
      // An explicit config wins, then the original's config. Only when both are null does alpha
      // decide: ARGB_8888 with alpha, RGB_565 without. The original is drawn from and not
      // recycled.
      if(origConfig == null && config == null){
         config = orig.hasAlpha() ? Config.ARGB_8888 : Config.RGB_565;
      }
      if(config == null){
         config = origConfig;
      }
      Preconditions.checkArgument(config != null, "how did config get null");
      final Bitmap copy = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), config);
      final Canvas canvas = new Canvas(copy);
      canvas.drawBitmap(orig, 0, 0, null);
      return copy;
   }

   public static BitmapFactory.Options decodeBounds3(String filename){
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filename, options);
      return options;
   }

   public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, Config config,
      boolean antialias){
      if(config == null)
         config = Config.ARGB_8888;
      // The whole source is stretched to newWidth by newHeight, so the aspect ratio is not kept.
      // Without antialias the paint is null and drawing applies no filtering.
      Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, config);
      Canvas canvas = new Canvas(newBitmap);

      Paint paint = null;
      if(antialias){
         paint = new Paint(Paint.FILTER_BITMAP_FLAG);
         paint.setAntiAlias(true);
         paint.setFilterBitmap(true);
         paint.setDither(true);
      }

      Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      Rect dst = new Rect(0, 0, newWidth, newHeight);
      canvas.drawBitmap(bitmap, src, dst, paint);

      return newBitmap;
   }

   public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, Config config){
      return scaleBitmap(bitmap, newWidth, newHeight, config, false);
   }

   public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight){
      // bitmap.getConfig() may be null, and the five-argument overload then falls back to
      // ARGB_8888.
      return scaleBitmap(bitmap, newWidth, newHeight, bitmap.getConfig());
   }

   public static Bitmap scaleBitmap(Bitmap bitmap, double scale){
      // Each side is rounded separately: 1000x600 at 0.5 gives 500x300, and 3x3 at 0.5 gives 2x2
      // because Math.round rounds 1.5 up.
      return scaleBitmap(bitmap, (int)Math.round(bitmap.getWidth() * scale),
            (int)Math.round(bitmap.getHeight() * scale));
   }

   public static Bitmap flipHorizontal(Bitmap original){
      // The copy only supplies a canvas of the source's size and config; its pixels are cleared
      // and redrawn mirrored.
      Bitmap newBitmap = copyBitmap(original, null, true);
      Canvas canvas = new Canvas(newBitmap);

      // Scaling x by -1 and then translating by -width maps x to width - x, so with width 100 a
      // pixel at x = 10 lands at 90.
      canvas.scale(-1, 1);
      canvas.translate(-newBitmap.getWidth(), 0);
      // Clearing first removes the copied unflipped pixels, so transparent areas of the original
      // stay transparent.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      canvas.drawBitmap(original, 0, 0, null);
      return newBitmap;
   }

   public static Bitmap sideBySide(Bitmap left, Bitmap right){
      Bitmap side_b = null;
      // Height is capped at limit and width scaled to keep the left image's ratio. limit goes 500,
      // then 250, then 125, which throws, so at most two allocations are tried. A 1000x800 left
      // image at limit 500 gives 625x500 and a 1250x500 result.
      int limit = 500;
      Canvas canvas = null;
      int w = left.getWidth(), h = left.getHeight();
      int neww;

      // halve the height limit until the combined bitmap can be allocated
      for(;;){
         w = left.getWidth();
         h = left.getHeight();
         if(limit < 200)
            throw new OutOfMemoryError("Cannot allocate sidebyside");
         if(h > limit){
            w = (int)Math.round((((double)w) / h) * limit);
            h = limit;
         }
         neww = w * 2;
         System.gc();
         boolean swallow = true;
         try{
            side_b = Bitmap.createBitmap(neww, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(side_b);
            swallow = false;
         }catch(OutOfMemoryError e){}
         // swallow stays true only when the allocation or canvas creation threw, which sends the
         // loop round with half the limit.
         if(!swallow)
            break;
         limit /= 2;

      }

      Rect src = new Rect();
      RectF dest = new RectF();
      src.set(0, 0, left.getWidth(), left.getHeight());
      dest.set(0, 0, neww / 2, h);
      canvas.drawBitmap(left, src, dest, null);
      src.set(0, 0, right.getWidth(), right.getHeight());
      dest.set(neww / 2, 0, neww, h);
      // Both halves have the same size, so the right image is stretched to the left image's scaled
      // shape.
      canvas.drawBitmap(right, src, dest, null);

      return side_b;
   }

   public static void saveBitmap(Activity act, Bitmap bitmap, String filename){
      saveBitmap(act, bitmap, filename, null);
   }

   public static void saveBitmap(Activity act, Bitmap bitmap, String filename, OnSavedListener callback){
      final SaveBitmapTask task = new SaveBitmapTask();
      task.context = act;
      task.bitmap = bitmap;
      act.getString(act.getApplicationInfo().labelRes).replaceAll("\\s+", "-");
      String folder = "PhotoApp";
      String originalFolder;
      // "@Folder/sub/name" picks Folder instead of PhotoApp and leaves "sub/name". The "@" form
      // needs a slash, because indexOf returning -1 makes substring throw.
      if(filename.startsWith("@")){
         originalFolder = filename.substring(1);
         int firstDivider = originalFolder.indexOf("/");
         folder = originalFolder.substring(0, firstDivider);
         filename = originalFolder.substring(firstDivider + 1);
      }
      // Any remaining directory part is appended to the folder. "a/b.jpg" gives PhotoApp/a,
      // "/a/b.jpg" also gives PhotoApp/a because the leading slash is kept, and "@Folder/sub/name"
      // gives Folder/sub with filename "name".
      if(filename.indexOf("/") >= 0){
         int lastDivider = filename.lastIndexOf("/");
         int firstDivider = filename.indexOf("/");
         originalFolder = filename.substring(0, lastDivider);
         if(firstDivider > 0){
            folder = folder + "/" + originalFolder;
         }else{
            folder = folder + originalFolder;
         }

         filename = filename.substring(lastDivider + 1);
      }
      task.fileName = filename;
      task.folderName = folder;
      task.callback = callback;

      // On the UI thread the save runs in the AsyncTask. Elsewhere it runs on the calling thread,
      // and only the toast and callback are posted through ThreadUtils.getMainHandler().
      if(ThreadUtils.isOnUiThread()){
         task.execute();
      }else{
         final Integer result = task.saveImage((Integer[])null);
         ThreadUtils.getMainHandler().post(new Runnable(){
            @Override
            public void run(){
               task.showSavedToast(result);
            }
         });
      }
   }

   public static class SaveBitmapTask extends AsyncTask<Integer, Integer, Integer>{

      public Context context;

      public Bitmap bitmap;

      /**
       * Base name used when none is set. Without ".jpg" it gets a number appended by
       * nextAvailableFile.
       */
      public String fileName = "MakeupPhoto";

      public String folderName;

      MediaScannerNotifier notifier;

      public OnSavedListener callback;

      /**
       * Set by saveToFile before writing. showSavedToast reads it only after a zero result.
       */
      public File file;

      @Override
      protected Integer doInBackground(Integer... params){
         // saveImage ignores the params.
         return saveImage(params);
      }

      @Override
      protected void onPostExecute(Integer result){
         showSavedToast(result);
      }

      /**
       * IOExceptions are printed and -1 is returned; 0 means the file was written.
       */
      protected Integer saveImage(Integer... params){
         try{
            saveToFile();
         }catch(IOException e){
            e.printStackTrace();
            return -1;
         }
         return 0;
      }

      /**
       * Relies on file having been set by saveToFile. The callback gets the File on the thread
       * that shows the toast. A non-zero result shows nothing and skips the callback.
       */
      protected void showSavedToast(Integer result){
         if(null != result && result != 0)
            return;
         String filename = file.getName().replace(".jpg", "");
         String message = "File saved as " + filename + " in " + folderName + " folder.";
         Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
         if(null != callback)
            callback.onFileSaved(file);
      }

      public void saveToFile() throws IOException{

         String path = Environment.getExternalStorageDirectory().getPath();

         // Files go to Pictures/folderName under the external storage root, and missing
         // directories are created.
         File storageDir = new File(path + "/Pictures/" + folderName + "/");
         if(!storageDir.exists() || !storageDir.isDirectory()){
            storageDir.mkdirs();
         }

         File imageFile;

         // A name already ending in ".jpg" is used as it is and overwrites any existing file.
         // Other names get the next free number.
         if(fileName.endsWith(".jpg")){
            imageFile = new File(storageDir, fileName);
         }else{
            imageFile = nextAvailableFile(storageDir, fileName, ".jpg");
         }

         file = imageFile;

         Log.d("FinAct", "filepath: " + imageFile.getPath());
         FileOutputStream fileOutputStream = new FileOutputStream(imageFile);

         // Always writes JPEG at quality 95, whatever the bitmap's config or alpha.
         bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
         fileOutputStream.close();

         // The constructor sends the broadcast; logRun only writes a debug line.
         MediaScannerNotifier notifier = new MediaScannerNotifier(context, imageFile);
         notifier.logRun();
      }

      public static File nextAvailableFile(File directory, final String filenameNoExt,
         final String ext){

         int max = 0;

         File[] files = directory.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File file, String pathname){
               // Keeps the part after the last slash or backslash, so the match works whether the
               // filter gets a bare name or a path.
               String filename =
                     pathname.substring(Math.max(pathname.lastIndexOf("/"),
                           pathname.lastIndexOf("\\")) + 1);
               return filename.startsWith(filenameNoExt) && filename.endsWith(ext);
            }
         });

         if(null != files)
            for(File file : files){
               int fileNum = 0;
               String path = file.getName();

               // The prefix and extension are removed with replaceAll, so both are read as regular
               // expressions, and what remains must be a bare integer. With shot3.jpg and
               // shot12.jpg present, the numbers are 3 and 12 and the result is shot13.jpg.
               path = path.replaceAll("/", "");
               path = path.replaceAll(filenameNoExt, "");
               path = path.replaceAll(ext, "");
               try{
                  fileNum = Integer.parseInt(path);
                  if(fileNum > max){
                     max = fileNum;
                  }
               }catch(NumberFormatException e){
                  // If can't parse, then this name cannot be the filename
                  // we're using anyway.
               }

            }
         // With no numbered files max stays 0, so the first name gets 1. Gaps in the numbering are
         // never filled.
         max++;

         return new File(directory.getAbsolutePath() + "/" + filenameNoExt + max + ext);
      }

   }

   public static class MediaScannerNotifier{
      public MediaScannerNotifier(Context context, File file){
         // Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI so that media providers
         // index the new image.
         Uri photoUri = Uri.fromFile(file);
         Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
         intent.setData(photoUri);
         context.sendBroadcast(intent);

      }

      public void logRun(){
         Log.d(TAG, "MediaScannerNotifier was ran");
      }
   }

   public interface OnSavedListener{
      /**
       * Called after the toast, from onPostExecute or from the main-handler post, and only when
       * saving returned 0.
       */
      public void onFileSaved(File filename);
   }


}
