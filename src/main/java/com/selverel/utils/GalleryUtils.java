package com.selverel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.libs.RequestCodes;
import com.selverel.libs.tasks.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

public class GalleryUtils {

    static final String TAG = GalleryUtils.class.getSimpleName();
    /**
     * Each constructor replaces this initial value with a code from requestCodeFor.
     */
    public int requestCode = RequestCodes.getCode(this);
    /**
     * Only gates the "error getting file" toast in processIntent; listeners are still notified
     * when it is false.
     */
    public boolean showErrors = true;
    Activity activity;
    Intent resultIntent;
    ErrorListener errorListener;
    /**
     * Null whenever no dialog is showing. showProgressDialog refuses to run unless it is null, and
     * dismissProgress resets it.
     */
    ProgressDialog progressDialog;
    FinishListener finishListener;
    /**
     * Bound to the main looper so that postError can run dismissal and listener calls on the UI
     * thread from a background task.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    /**
     * A null activity is tolerated here with request code 0, but handleResult will later throw for
     * any RESULT_OK result.
     */
    public GalleryUtils(Activity a, Object id) {
        activity = a;
        if (a == null) {
            Log.e(TAG, "Do not pass null here; just call static method GalleryUtils.resolve() instead");
        }
        if (activity != null) {

            requestCode = requestCodeFor(activity, id);
        } else {
            requestCode = 0;

        }
    }

    public GalleryUtils(Fragment frag, Object id) {
        if (frag == null) throw new NullPointerException("frag is null");

        // The activity is captured once, at construction; a fragment not yet attached gives null
        // here.
        activity = frag.getActivity();

        requestCode = requestCodeFor(frag, id);

    }

    /**
     * When the id is the host itself, the host is left out of the key, so (a, a) maps to
     * getCode(GalleryUtils.class, a) rather than a three-part key. The constructors and the pick
     * methods both use this method, so the same host and id pair reach RequestCodes with the same
     * arguments.
     */
    public static int requestCodeFor(Activity activity, Object id) {
        if (activity == id)
            return RequestCodes.getCode(GalleryUtils.class, id);
        return RequestCodes.getCode(GalleryUtils.class, activity, id);
    }

    public static int requestCodeFor(Fragment frag, Object id) {
        if (frag == id)
            return RequestCodes.getCode(GalleryUtils.class, id);
        return RequestCodes.getCode(GalleryUtils.class, frag, id);
    }


    /**
     * open gallery from activity to request image
     * pass in key to allow multiple requests for different purposes
     * on activity result, pass the intent to handleResult() along with a callback to handle result
     *
     * @param activity from which to get options for picking
     * @param key        to separate multiple gallery requests to the same activity
     */
    static public boolean pickImageFromActivity(Activity activity, Object key) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (DeviceInfo.countIntentHandlers(intent) == 0) {
            DialogUtils.showToast("You don't have any gallery app");
            return false;
        } else {
            // The chooser is used here even when only one app handles the request, and image
            // capture is offered as an extra entry.
            Intent i = Intent.createChooser(intent, activity.getString(R.string.select_picture));
            i.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            activity.startActivityForResult(i, requestCodeFor(activity, key));
            return true;
        }
    }

    /**
     * open gallery from activity to request image
     *
     * @param activity from which to get result
     * @param id       to separate multiple gallery requests to the same activity
     */
    static public boolean pickImageWithChooser(Activity activity, Object id) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int count = DeviceInfo.countIntentHandlers(intent);

        if (count == 0) {
            DialogUtils.showToast("You don't have any gallery app");
            return false;
        }
        // With exactly one handler the request goes straight to that app, skipping the chooser
        // dialog.
        if (count > 1) {
            intent = Intent.createChooser(intent, activity.getString(R.string.select_picture));
        }
        activity.startActivityForResult(intent, requestCodeFor(activity, id));
        return true;

    }



    /**
     * open gallery from fragment to request image
     * pass in key to allow multiple requests for different purposes
     * on activity result, pass the intent to handleResult() along with a callback to handle result
     *
     * @param fragment from which to get result
     * @param id       to separate multiple gallery requests to the same fragment
     */
    static public boolean pickImageFromFragment(Fragment fragment, Object id) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int count = DeviceInfo.countIntentHandlers(intent);


        if (count == 0) {
            DialogUtils.showToast("You don't have any gallery app");
            return false;
        }
        if (count > 1) {
            intent = Intent.createChooser(intent, fragment.getString(R.string.select_picture));
        }

        // Started through the fragment, so the result arrives in the fragment's onActivityResult
        // with this fragment-based request code.
        fragment.startActivityForResult(intent, requestCodeFor(fragment, id));
        return true;
    }


    public void setErrorListener(ErrorListener l) {
        errorListener = l;
    }




    /**
     * Default handleResult()
     *
     * @param listener    handle successful resolve or download
     */
    public void handleResult(int requestCode, int resultCode, Intent data, ErrorListener listener) {
        handleResult(requestCode, resultCode, data, listener, true);
    }

    /**
     * @param listener    handle successful resolve or download
     */
    public void handleResult(int requestCode, int resultCode, Intent data, ErrorListener listener, boolean showProgressDialog) {
        // The checks run in this order so that cancelled picks return silently even without an
        // activity. A non-matching request code is ignored, which leaves results meant for other
        // requests on the same host untouched.
        if (resultCode != Activity.RESULT_OK) return;
        if (activity == null) {
            throw new NullPointerException("you didn't specify an activity when constructing a GalleryUtils object");
        }
        if (requestCode != this.requestCode) return;

        // The listener passed here replaces any earlier one and is what later receives the
        // resolved path.
        errorListener = listener;
        resultIntent = data;
        this.processIntent(data, showProgressDialog);


    }


    /**
     * Override this if you want to show different UI while processing the gallery selection
     */
    void showProgressDialog(final Runnable quitter) {

        // Two overlapping loads with progress on one instance therefore fail on the second call.
        if (progressDialog != null) {
            throw new RuntimeException("progress dialog should be null");
        }

        String str = AppKeys.getContext().getString(R.string.loading);
        // The dialog can only be dismissed by the user when a quitter was supplied, and cancelling
        // it runs that quitter.
        boolean cancelable = quitter != null;

        progressDialog = ProgressDialog.show(activity, "", str, true, cancelable, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface v) {
                quitter.run();
            }
        });
    }

    /**
     * The null check and reset let this be called repeatedly, from both cancellation and result
     * delivery.
     */
    void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Despite its name, this is also the success path: LoadTask delivers the resolved path here.
     * It requires a non-null errorListener.
     */
    void showError(String msg) {
        dismissProgress();
        errorListener.onResult(msg);
    }

    /**
     * Routes showError through the main-looper handler so that it can be called from a background
     * thread.
     */
    void postError(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showError(msg);
            }
        });
    }

    public void setFinishListener(FinishListener l) {
        finishListener = l;
    }

    /**
     * The finish listener is notified first, then errorListener gets null, meaning the flow ended
     * without a path.
     */
    public void finish() {

        if (finishListener != null) finishListener.onFinish(this);
        if (errorListener != null) errorListener.onResult(null);

    }


    public static Uri swapGalleryProvider(Uri uri) {
        if(uri.toString().startsWith("content://com.android.gallery3d.provider")) {
            return Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }
        else {
            return Uri.parse(uri.toString().replace("com.google.android.gallery3d", "com.android.gallery3d"));
        }
    }

    /**
     * @param intent get this from the activity result
     */
    public static Uri getUriFromIntent(Intent intent) {
        // Prefers the intent's data URI and falls back to EXTRA_STREAM, taking either a single Uri
        // or the first element of a list. A ClassCastException leaves the result null.
        if (intent != null) {

            Uri uri = intent.getData();

            if (uri == null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    Object uriObj = extras.get(Intent.EXTRA_STREAM);

                    try {
                        if (uriObj instanceof Uri) {
                            uri = (Uri) uriObj;
                        } else if (uriObj instanceof List) {
                            uri = ((List<Uri>) uriObj).get(0);
                        }
                    } catch (ClassCastException ignw) {

                    }
                }
            }

            return uri;

        }
        return null;
    }


    /**
     * When no URI can be extracted, the optional toast is shown and finish() tells the listener
     * null, so the caller is still notified.
     */
    void processIntent(Intent data, boolean shouldShowProgressDialog) {

        Uri uri = getUriFromIntent(data);

        if (uri != null) {
            loadUriAsync(uri, shouldShowProgressDialog);
        } else {
            if (showErrors) DialogUtils.showToast("error getting file");
            finish();
        }
    }

    public static ResolveTask createResolveTask(Uri imageUri) {
        return new ResolveTask(imageUri);
    }

    /**
     * this for when you already have a uri
     */
    public void loadUri(Uri shouldResolve, ErrorListener listener) {
        loadUri(shouldResolve, listener, true);
    }

    /**
     * this for when you already have a uri
     */
    public void loadUri(Uri shouldResolve, ErrorListener listener, boolean shouldShowProgressDialog) {
        // Checked up front because LoadTask.onPreExecute would otherwise throw once the task
        // starts.
        if (listener == null) throw new NullPointerException("listener must not be null");
        this.errorListener = listener;

        loadUriAsync(shouldResolve, shouldShowProgressDialog);

    }

    void loadUriAsync(Uri shouldResolve, boolean shouldShowProgressDialog) {
        LoadTask task = new LoadTask(shouldResolve, shouldShowProgressDialog);
        task.execute();
    }





    /**
     * receives the resolved file path, or null when finished without one
     */
    public static interface ErrorListener {
        void onResult(String e);
    }

    public static interface ResultCallback {
        void onUriResult(Uri uri);
        void onPathResult(String path);
    }

    static public interface FinishListener {
        void onFinish(GalleryUtils galleryUtils);
    }





    /**
     * Non-static so that it can reach the owning instance's dialog, listener and dismissal
     * methods.
     */
    class LoadTask extends BackgroundTask {


        boolean showProgress;
        Uri uri;

        LoadTask(Uri uri) {
            this(uri, true);
        }

        LoadTask(Uri uri, boolean showProgress) {
            this.uri = uri;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            if (errorListener == null)
                throw new RuntimeException("no listener for results, calling this function is useless");
            if (showProgress) {
                // Cancelling the dialog cancels this task and clears the dialog field.
                showProgressDialog(new Runnable() {

                    @Override
                    public void run() {
                        cancel(true);
                        dismissProgress();
                    }
                });
            }
        }

        @Override
        protected Object doInBackground() {
            return resolvePath();
        }

        /**
         * The chain is linked with setParent and run inline with runNow, and each step's result is
         * cast to String. createResolveTask throws IllegalArgumentException for a null or empty
         * URI.
         */
        protected String resolvePath() {
            ResolveTask t = createResolveTask(uri);

            t.setParent(this);

            return (String) t.runNow();
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        /**
         * Delivery goes through showError, so the dialog is dismissed before the listener gets the
         * path or null.
         */
        protected void deliverResult(String result) {
            showError(result);
        }
    }

    /**
     * One resolution step. The resolved flag tells ResolveTask whether the returned string is
     * final or must be fed back in as a new URI.
     */
    static private class UriPathResolver extends BackgroundTask {

        Uri uri;
        boolean resolved = false;

        public UriPathResolver(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Object doInBackground() {
            return resolvePath();
        }

        protected String resolvePath() {
            Cursor cursor = null;
            // Step 1: a cached path is returned only if PathCache.get2 still keeps it.
            String resolvedPath = pathCache.get2(uri.toString());

            if (resolvedPath != null) {
                resolved = true;
                return resolvedPath;
            }


            //no resolution needed
            String path = FilePaths.getPathFromUri(this.uri);
            if (isCancelled()) {
                resolved = true;
                return null;
            }

            // Step 2: opening and immediately closing the stream only tests that the path is
            // readable; any failure falls through to the content resolver.
            try {
                FileInputStream f = new FileInputStream(path);
                f.close();

                resolved = true;
                return path;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {

            }
            if (isCancelled()) return null;


            //go through the content resolver
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

            try {
                ContentResolver cr = AppKeys.getContext().getContentResolver();

                cursor = cr.query(uri, proj, null, null, null);
                if (isCancelled()) throw new CancellationException();

                //null will simply go to download default case below
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (isCancelled()) throw new CancellationException();

                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (isCancelled()) throw new CancellationException();

                    //gallery provider images are downloaded instead of read from the data column
                    if (uri.toString().startsWith("content://com.google.android.gallery3d") || uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        if (isCancelled()) throw new CancellationException();

                        if (columnIndex != -1) {
                            cursor.close();
                            cursor = null;

                            DownloadTask task = new DownloadTask(uri);

                            task.setParent(this);

                            String finalPath = (String) task.runNow();
                            resolved = true;

                            return finalPath;
                        }
                    } else if (columnIndex != -1) {
                        // The data column value is parsed as a URI and run through a nested
                        // ResolveTask. resolved stays false here, so the outer ResolveTask loop
                        // resolves the returned path once more.
                        String finalPath = cursor.getString(columnIndex);
                        cursor.close();
                        cursor = null;
                        if (finalPath != null) {
                            // the data column may itself need resolving
                            ResolveTask t = GalleryUtils.createResolveTask(Uri.parse(finalPath));

                            t.setParent(this);

                            return (String) t.runNow();
                        }
                    }
                }

                if (isCancelled()) throw new CancellationException();

            } catch (CancellationException e) {
                resolved = true;
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            resolved = true;

            if (uri == null || TextUtils.isEmpty(uri.toString())) {
                return null;
            }


            // Step 4: anything not resolved above is copied into a local file.
            DownloadTask task = new DownloadTask(uri);
            task.setParent(this);
            return (String) task.runNow();

        }
    }

    /**
     * Its methods are synchronized because one static instance is shared by tasks that may run
     * concurrently.
     */
    static class PathCache {
        /**
         * The budget counts characters: each entry costs key length plus value length. A 40-char
         * URI with a 60-char path costs 100, so about 10485 such entries fit in 1048576.
         */
        LruCache<String, String> cache = new LruCache<String, String>(1024 * 1024) {
            @Override
            protected int sizeOf(String key, String value) {

                return measureEntry(key, value);
            }

            protected int measureEntry(String key, String value) {
                return key.length() + value.length();
            }
        };

        public synchronized void put(String uri, String path) {
            cache.put(uri, path);

        }

        /**
         * A hit is dropped and reported as a miss when FilePaths.exists2 rejects the stored path.
         */
        public synchronized String get2(String uri) {
            String path = cache.get(uri);
            if (path != null) {
                if (!FilePaths.exists2(path)) {
                    cache.remove(uri);
                    path = null;
                }
            }
            return path;
        }


        public synchronized void clear() {
            cache.evictAll();
        }
    }

    private static PathCache pathCache = new PathCache();


    /**
     * Repeats UriPathResolver steps until one reports a final path. It is built only with a
     * non-null, non-empty URI, otherwise the constructor throws.
     */
    public static class ResolveTask extends BackgroundTask {
        Uri uri;

        public ResolveTask(Uri uri) {
            this.uri = uri;
            if (uri == null || TextUtils.isEmpty(uri.toString())) {
                throw new IllegalArgumentException("Selected image is corrupted");
            }
        }

        @Override
        protected Object doInBackground() {
            return resolveUri();
        }

        protected String resolveUri() {
            String resolvedPath;
            String uriStr = uri.toString();

            // Trace: a content URI yields its data column "/sdcard/x.jpg" with resolved false, so
            // the loop parses that path as a new URI. The next step opens the file, sets resolved
            // and breaks with "/sdcard/x.jpg". A null from any step ends the loop with null.
            while (true) {
                Uri uri = Uri.parse(uriStr);
                UriPathResolver p = new UriPathResolver(uri);
                p.setParent(this);

                if (isCancelled()) return null;

                resolvedPath = (String) p.runNow();
                if (resolvedPath == null) return null;
                if (!p.resolved) {
                    uriStr = resolvedPath;
                    continue;
                }
                break;
            }

            // we have the actual path
            return resolvedPath;

        }
    }

    /**
     * Copies a source into the "downloads" folder under FilePaths.getCacheDir(). By default it
     * names the file with a random UUID and makes up to 3 attempts.
     */
    public static class DownloadTask extends BackgroundTask {
        Uri source;
        String fileName;
        int retries;

        public DownloadTask(Uri source) {
            this(null, source, 3);
        }

        public DownloadTask(String fileName, Uri source) {
            this(fileName, source, 3);
        }

        public DownloadTask(String fileName, Uri source, int retries) {
            this.fileName = fileName;
            this.source = source;
            this.retries = retries;

            if (this.fileName == null) {
                this.fileName = UUID.randomUUID().toString();
            }

        }

        String downloadFile() {

            if (retries < 0) throw new IndexOutOfBoundsException("retry is negative? " + retries);

            File cacheBase = FilePaths.getCacheDir();
            File cacheDir = new File(cacheBase, "downloads");

            Context context = AppKeys.getContext();

            if (isCancelled()) return null;

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File file = new File(cacheDir, fileName);


            InputStream inputStream = null;
            OutputStream outputStream = null;

            // http and https sources are read with URL.openStream; any other scheme is read
            // through the content resolver.
            try {
                String sourcePath = source.toString();
                if (sourcePath.startsWith("http://") || sourcePath.startsWith("https://")) {
                    inputStream = new URL(source.toString()).openStream();
                } else {
                    inputStream = context.getContentResolver().openInputStream(source);
                }

                // Cancellation is raised as an InterruptedIOException, which the IOException
                // branch turns into a null result.
                if (isCancelled()) throw new InterruptedIOException("canceled");
                outputStream = new FileOutputStream(file);

                if (isCancelled()) throw new InterruptedIOException("canceled");

                // Each retry reopens the same target file, and FileOutputStream truncates it, so a
                // partial earlier copy is overwritten.
                IOUtils.copy(inputStream, outputStream);

                outputStream.close();
                inputStream.close();

                return file.getAbsolutePath();

            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found " + source.toString());
                // Swapping the gallery authority makes the next retry try the other provider. With
                // 3 retries, a failing com.android URI is tried as com.google on attempt 2 and
                // back on attempt 3.
                source = swapGalleryProvider(source);
                return null;
            } catch (MalformedURLException e) {
                Log.d(TAG, "Malformed url " + source.toString());
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                // closeQuietly ignores close errors and covers the exception paths where the
                // explicit closes above were skipped.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
            }
        }

        @Override
        protected Object doInBackground() {
            return downloadWithRetries();
        }

        /**
         * Each null result uses up one retry: 3 allows up to three downloadFile calls, 0 makes
         * none and returns null. Cancellation is checked before every attempt.
         */
        protected String downloadWithRetries() {
            while (retries > 0) {
                if (isCancelled()) return null;
                String returnValue = downloadFile();
                if (returnValue != null) {
                    return returnValue;
                } else {
                    --retries;
                }
            }
            return null;
        }
    }



}
