/*
 * Loads the C++ runtime and a main native library, and keeps a single weakly held Activity-bound
 * instance that finds, lists and reads assets, decodes bitmaps sized to the heap, renders text and
 * shows a progress dialog. getInstance(Activity) must run before requireInstance or any instance
 * call, and the caller must keep a strong reference, because the static field holds the object
 * only weakly. String and binary reads retry once through resolveAsset on failure, and every
 * bitmap load ends in decodeBitmap. The loader methods share the progressDialog field and move
 * their work onto the UI thread.
 */
package com.selverel.libs.drawing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.DeviceSuffix;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppHelper {
    /**
     * Set only after a C++ runtime library loads, so a failed attempt is retried on the next call.
     */
    static private boolean libsLoaded = false;
    static private String TAG = "JNIHelper";
    /**
     * Source of every Context and AssetManager used here; getInstance overwrites it on every call,
     * even with null.
     */
    private Activity activity = null;

    public int getFixedValue() {
        return 42;
    }

    /**
     * Tries the name with a dash and the device suffix first, then the bare name; if the bare name
     * also fails, UnsatisfiedLinkError reaches the caller.
     */
    private static void loadNativeLibrary(String name) {
        String suffixedName = name + "-" + DeviceSuffix.getSuffix();
        try {
            System.loadLibrary(suffixedName);
            return;
        } catch ( UnsatisfiedLinkError ex ) {
            System.loadLibrary(name);
        }
    }

    /**
     * Turns a load failure into false so the caller can try another library.
     */
    private static boolean tryLoadLibrary(String name) {
        boolean isLoaded;
        try {
            loadNativeLibrary(name);
            isLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            isLoaded = false;
        }

        return isLoaded;
    }

    // loads standard c++ libraries
    private static boolean loadDefaultCppLibraries() {
        if (libsLoaded) {
            return true;
        }
        // gnustl_shared is tried first and c++_shared only when it fails, so at most one runtime
        // is loaded per call.
        boolean gnustl_shared_loaded = tryLoadLibrary("gnustl_shared");
        if (!gnustl_shared_loaded) {
            gnustl_shared_loaded = tryLoadLibrary("c++_shared");
        }

        libsLoaded = gnustl_shared_loaded;

        if (!libsLoaded) {
            Log.e(TAG, "could not load any default c++ libraries");
        }

        return libsLoaded;
    }

    /**
     * The runtime's result is ignored, but a failure to load the main library throws.
     */
    public static void loadLibraries(String mainLibraryName) {
        loadDefaultCppLibraries();
        loadNativeLibrary(mainLibraryName);
    }

    /**
     * Weak, so once no caller holds the instance it can be collected, and getInstance will build a
     * new one.
     */
    static WeakReference<com.selverel.libs.drawing.AppHelper> instance = new WeakReference(null);

    private AppHelper(Activity activity) {
        // Blocks a second live instance; getInstance only builds one when the reference is empty.
        if (instance.get() != null) {
            throw new RuntimeException("Only one instance of JNIHelper is allowed");
        }
        this.activity = activity;
        instance = new WeakReference(this);
    }
    public Context getContext() {
        if (this.activity == null) {
            throw new RuntimeException("You forgot to call JNIHelper.init(Activity)");
        }
        return this.activity;
    }

    /**
     * Returns null when no instance exists and activity is null. Passing null to an existing
     * instance clears its activity, after which getContext throws.
     */
    public static AppHelper getInstance(Activity activity) {
        AppHelper singleton = (AppHelper)instance.get();
        if (singleton == null && activity != null) {
            singleton = new AppHelper(activity);
            singleton.getFixedValue();
            // Re-read through the weak reference the constructor just set.
            singleton = (AppHelper)instance.get();
        }

        if (singleton != null)
            singleton.activity = activity;

        return singleton;
    }

    /**
     * Throws instead of returning null when no live instance exists.
     */
    public static AppHelper requireInstance() {
        AppHelper activity = (AppHelper)instance.get();
        if (activity == null) {
            throw new RuntimeException("Forgot to call JNIHelper.init(); " +
                    "on activity init call JNIHelper.init(Activity); " +
                    "be sure to keep a reference of JNIHelper for activities lifetime");
        }
        else {
            activity = (AppHelper)instance.get();
        }
        return (com.selverel.libs.drawing.AppHelper)activity;
    }

    public boolean assetExists(String path) {
        Boolean exists = false;
        if (path.startsWith("asset://")) {
            path = path.substring("asset://".length());
        }

        try {
            InputStream stream = this.getContext().getAssets().open(path);
            stream.close();
            exists = true;
        } catch (FileNotFoundException e) {
            Log.w("IOUtilities", "assetExists failed: " + e.toString());
        } catch (IOException e) {
            Log.w("IOUtilities", "assetExists failed: " + e.toString());
        }

        return exists;
    }

    /**
     * Returns the path exactly as given, prefix included, or null when assetExists fails.
     */
    public String resolveAsset(String path) {
        if (!this.assetExists(path)) {
            Log.e(TAG, "asset " + path + "Not found");
            return null;
        } else {
            return path;
        }
    }

    /**
     * Walks folders recursively: an entry containing a dot counts as a file, any other entry as a
     * folder. For example, a root folder img holding a.png yields img/a.png. Returns null instead
     * of an empty array when nothing is found.
     */
    public String[] listAssets(String path) {
        AssetManager assetManager = activity.getAssets();
        ArrayList<String> arrays = new ArrayList();

        try {
            if (path == null) {
                path = "";
            }
            String[] list = assetManager.list(path);

            int i;
            for (i = 0; i < list.length; ++i) {
                String l = list[i];
                if (l.lastIndexOf('.') >= 0) {
                    if (path.equals(""))
                        arrays.add(l);
                    else
                        arrays.add(path + "/" + l);
                } else {
                    String[] folder_content = path.equals("") ? this.listAssets(l) : this.listAssets(path + "/" + l);

                    // A subfolder with no files returns null, which this guard skips.
                    for(int j = 0; folder_content != null && j < folder_content.length; ++j) {
                        if (folder_content[j] != null) {
                            arrays.add(folder_content[j]);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (arrays.size() == 0) {
            return null;
        } else {
            String[] result = new String[arrays.size()];
            arrays.toArray(result);
            return result;
        }
    }

    public Bitmap loadBitmap(String path) {
        return this.decodeBitmap(path, -1);
    }

    /**
     * Example: memory class 128 MB and max heap 192 MB leave 64 MB, not below 64, so the budget
     * stays 134217728 bytes. A 4000 x 3000 image needs 48000000 bytes at 4 bytes a pixel, a ratio
     * of about 0.36, so the value -4 is used.
     */
    public Bitmap loadScaledBitmap(String path) {
        int bytesInMegabyte = 1048576;
        int maxMegabytesForTargetBitmap = DeviceInfo.getMemoryClassMb();
        int maxAllowedMemory = DeviceInfo.getMaxHeapMb();
        int everythingButBitmapMemory = maxAllowedMemory - maxMegabytesForTargetBitmap;
        // When the rest of the heap is under half the memory class, the budget drops to 75
        // percent, truncated.
        if (everythingButBitmapMemory < maxMegabytesForTargetBitmap / 2) {
            maxMegabytesForTargetBitmap = (int)((double)maxMegabytesForTargetBitmap * 0.75);
        }

        int maxMemoryForBitmap = maxMegabytesForTargetBitmap * bytesInMegabyte;
        BitmapFactory.Options options = BitmapUtils.getBitmapOptions(path);
        int initialMemoryForBitmap = options.outWidth * options.outHeight * 4;
        double ratio = (double)initialMemoryForBitmap / (double)maxMemoryForBitmap;
        int powerofTwoReduction;
        if (ratio > 0.25) {
            powerofTwoReduction = -4;
        } else if (ratio > 0.1) {
            powerofTwoReduction = -2;
        } else {
            powerofTwoReduction = -1;
        }

        Bitmap bitmap;
        try {
            bitmap = this.decodeBitmap(path, powerofTwoReduction);
        } catch (OutOfMemoryError e) {
            System.gc();
            bitmap = this.decodeBitmap(path, powerofTwoReduction * 2);
        }

        return bitmap;
    }

    /**
     * Always decodes as ARGB_8888; an IOException becomes a RuntimeException naming the path.
     */
    private Bitmap decodeBitmap(String path, int sampleSize) {
        Log.d(TAG, "load bitmap: " + path);

        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.loadBitmapWithCache(path, Bitmap.Config.ARGB_8888, false, sampleSize);
            long size = (long)(bitmap.getRowBytes() * bitmap.getHeight());
            Log.d(TAG, "Bitmap config: " + bitmap.getConfig() + " pc: " + sampleSize + " size: " + bitmap.getWidth() + " x " + bitmap.getHeight() + " = " + DeviceInfo.formatBytes(size));
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("could not open " + path, e);
        }
    }

    /**
     * Splits at the first dot, so bg.png gives prefix bg and ext png, while a.b.png gives ext
     * b.png and returns null. A name without a dot throws StringIndexOutOfBoundsException.
     */
    public String toIpadName(String name) {
        StringBuilder ipadName = new StringBuilder();
        int dotPos = name.indexOf('.');
        String prefix = name.substring(0, dotPos);
        String ext = name.substring(dotPos + 1);
        if (ext.equals("png")) {
            ipadName.append(prefix);
            ipadName.append("~ipad.png");
            return ipadName.toString();
        } else {
            Log.d(TAG, "ext = " + ext);
            return null;
        }
    }

    public int getDensityFactor(){
        return 12;
    }

    /**
     * Resolves the plain path whenever the variant name cannot be built or its asset is missing.
     */
    public String resolveIpadAsset(String path) {
        if (this.getDensityFactor() > 1000) {
            String ipadName = this.toIpadName(path);
            if (ipadName != null) {
                String ipadPath = this.resolveAsset(ipadName);
                if (ipadPath != null) {
                    return ipadPath;
                }

                Log.d(TAG, "NO " + ipadName + " found");
            }
        }

        return this.resolveAsset(path);
    }

    /**
     * Reads 1024-byte chunks until end of stream and closes it. An IOException is swallowed, and
     * whatever was read so far is decoded with the platform default charset.
     */
    String readString(InputStream stream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        try {
            while((len = stream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
            stream.close();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toString();
    }
    /**
     * Same loop as readString, but returns the raw bytes, possibly partial after an IOException.
     */
    byte[] readBytes(InputStream stream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        try {
            while((len = stream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
            stream.close();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * On an IOException with shouldResolveAsset set, retries once through resolveAsset with the
     * flag cleared, so the recursion stops after one level.
     */
    public String loadString(String path, boolean shouldResolveAsset) {
        AssetManager assetManager = this.activity.getAssets();
        String ret = null;
        Log.d(TAG, "LoadingString " + path);

        try {
            InputStream stream = assetManager.open(path);
            ret = this.readString(stream);
            stream.close();
        } catch (IOException e) {
            if (shouldResolveAsset) {
                return loadString(resolveAsset(path), false);
            }
        }

        if (ret == null) {
            Log.e(TAG, "filenot found " + path);
        }

        Log.d(TAG, "found " + path);
        return ret;
    }

    /**
     * Turns any exception from loadString, including one from a null resolved path, into a logged
     * null.
     */
    public String loadStringSafe(String path) {
        try {
            return this.loadString(path, true);
        } catch (Exception e) {
            Log.e(TAG, "loadString exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public byte[] loadBinary(String path, boolean shouldResolveAsset) {
        AssetManager assetManager = this.activity.getAssets();
        byte[] ret = null;
        Log.d(TAG, "Loading Binary " + path);
        // A null path, which resolveAsset returns for a missing asset, skips the open and returns
        // null.
        if (path != null) {
            try {
                InputStream stream = assetManager.open(path);
                ret = this.readBytes(stream);
                stream.close();
            } catch (IOException e) {
                if (shouldResolveAsset) {
                    return loadBinary(resolveAsset(path), false);
                }
            }
        }
        if (ret == null) {
            Log.e(TAG, "filenot found " + path);
        } else {
            Log.d(TAG, "found " + path);
        }
        return ret;
    }
    public byte[] loadBinarySafe(String path) {
        try {
            return this.loadBinary(path, true);
        } catch (Exception e) {
            Log.e(TAG, "loadBinary Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public void vibrate2() {
        Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms.
        v.vibrate(500);
    }

    public void collectGarbage() {
        System.gc();
    }

    /**
     * Returns the absolute path of the activity's internal files directory.
     */
    public String getDocumentsDir() {
        Context ctx = this.activity;
        String path = ctx.getFilesDir().getAbsolutePath();
        if (path == null) {
            assert path != null : "couldn't get documents dir!!!";
        }
        Log.d(TAG, "docdir = " + path);
        return path;
    }

    public ProgressDialog progressDialog = null;

    /**
     * Must run on the UI thread and throws otherwise; it always clears the field, so a later
     * showLoader builds a new dialog.
     */
    void dismissLoader() {
        if (!ThreadUtils.isOnUiThread()) {
            throw new RuntimeException("loaderDismissOnUI should only be called on UI Thread");
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }

    /**
     * On the UI thread, dismisses any current dialog and then shows an indeterminate dialog that
     * cannot be cancelled. From another thread, it reposts itself and returns before the dialog
     * appears.
     */
    public void showLoader() {
        if (ThreadUtils.isOnUiThread()) {
            this.hideLoader();
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(activity, "Loading...", "Thank you for your patience :)", true, false);
            }

        } else {
            Runnable r = new Runnable() {
                public void run() {
                    AppHelper.this.showLoader();
                }
            };
            activity.runOnUiThread(r);
        }
    }

    /**
     * Runs dismissLoader directly on the UI thread and posts it from any other thread.
     */
    public void hideLoader() {
        if (ThreadUtils.isOnUiThread()) {
            dismissLoader();
        } else {
            Runnable r = new Runnable() {
                public void run() {
                    AppHelper.this.dismissLoader();
                }
            };
            activity.runOnUiThread(r);
        }
    }

    /**
     * The text size is dpi times 0.08, truncated, so 480 dpi gives 38 px. Text wraps at width, and
     * lines past height are cut off by the fixed bitmap size.
     */
    public Bitmap renderText(String text, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final TextPaint textPaint = new TextPaint();
        int textSize = (int)((double)DeviceInfo.getDpi(activity) * 0.08);
        textPaint.setTextSize(textSize);

        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment
                .ALIGN_NORMAL, 1.0F, 0.0F, false);
        staticLayout.draw( canvas );
        return bitmap;
    }

    /**
     * Uses the same paint and layout settings as renderText, so the result can serve as
     * renderText's height.
     */
    public int measureTextHeight(String text, int width) {
        final TextPaint textPaint = new TextPaint();
        int textSize = (int)((double)DeviceInfo.getDpi(activity) * 0.08);
        textPaint.setTextSize(textSize);
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment
                .ALIGN_NORMAL, 1.0F, 0.0F, false);
        return staticLayout.getHeight();
    }

    public double getDensity() {
        return DeviceInfo.getDpi(activity);
    }
}
