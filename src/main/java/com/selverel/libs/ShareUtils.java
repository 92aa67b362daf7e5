/*
 * Builds and launches Android share intents for files, bitmaps and text. For files it derives an
 * image MIME type from the extension and passes the file as a file URI in EXTRA_STREAM. Bitmaps
 * are first compressed to a JPEG temp file whose handle is kept in a static field until
 * deleteTempFile marks it for deletion. shareToApp aims an intent at one installed app by matching
 * the prefix of activity class names returned by PackageManager, and the shareToX and hasX helpers
 * pass it, or hasAppInstalled, a fixed prefix. Single-file shares without a target package go
 * through a system chooser, while the text and multi-file paths start their intent directly.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    private static final String TAG = null;

    /** Temporary file for share intents
     */
    static File tempFile = null;

    /** Marks the temporary share file for deletion on exit
     */
    public static void deleteTempFile () {
        // deleteOnExit only schedules removal for when the VM exits, so the file remains on disk
        // for now; clearing the field afterwards keeps a second call from scheduling it again.
        if (tempFile != null) {
            tempFile.deleteOnExit();
        }
        tempFile = null;
    }

    @Deprecated
    public static void shareBitmap(Activity activity, Bitmap bmp){
        Context context = AppKeys.getContext();
        FileOutputStream out = null;
        try {
            // Written to the app's external files directory. Each call creates a new uniquely
            // named file and overwrites tempFile, so only the newest file is reachable by
            // deleteTempFile.
            tempFile = File.createTempFile("share", ".jpg", context.getExternalFilesDir(null));
            out = new FileOutputStream(tempFile);
            // Compresses as JPEG at quality 80 of 100. An OutOfMemoryError shows a toast and
            // aborts the share, while an IOException aborts it with only a log line.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch(IOException e) {
            Log.d(TAG, e.getMessage());
            return;
        } catch(OutOfMemoryError e) {
            Toast.makeText(activity, "Not enough memory", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));

        // The model name is only logged; it does not change the intent.
        String modelName = DeviceInfo.getDeviceModel().toLowerCase();
        Log.d(TAG, "device model = [" + modelName + "]");
        activity.startActivity(Intent.createChooser(share, "Share"));
    }

    public static void shareFile (Activity activity, File file){
        shareFileWithIntent(activity, file, null);
    }

    public static void shareFileWithIntent(Activity activity, File file, Intent share) {
        // A caller-supplied intent keeps its action, extras and target package, but its type is
        // always overwritten from the file extension.
        if (share == null) {
            share = new Intent(Intent.ACTION_SEND);
        }
        String ext = FilePaths.getExtension(file.toString());
        // Extension to MIME type: "jpg" or "jpeg" in any case maps to image/jpeg, and anything
        // else to image/ plus the extension as given, so "png" becomes image/png.
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            share.setType("image/jpeg");
        } else {
            share.setType("image/"+ext);
        }

        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        // With no target package set, the user picks an app from a chooser; an intent with a
        // preset package is launched directly.
        if (share.getPackage() == null) {
            activity.startActivity(Intent.createChooser(share, "Share"));
        } else {
            activity.startActivity(share);
        }
    }

    /**
     * Sets the same extension-based image type as shareFileWithIntent without touching the
     * intent's other fields.
     */
    public static void setImageType(Intent share, File file) {
        String ext = FilePaths.getExtension(file.toString());
        if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            share.setType("image/jpeg");
        } else {
            share.setType("image/" + ext);
        }
    }

    public static void shareFileWithExtras(Activity activity, File file, Intent share,
                                           CharSequence... extras) {
        if (share == null) {
            share = new Intent(Intent.ACTION_SEND);
        }

        // Unlike shareFileWithIntent, this keeps a type the caller already set.
        if (share.getType() == null) {
            String ext = FilePaths.getExtension(file.toString());
            if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                share.setType("image/jpeg");
            } else {
                share.setType("image/" + ext);
            }
        }

        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        // extras are read in pairs: each even index is a key that must be a String and the next
        // entry is its value, so ("subject", "Hi") adds one extra; a null array adds none.
        for (int i = 0; extras != null && i < extras.length; i += 2) {
            share.putExtra((String) extras[i], extras[i + 1]);
        }

        if (share.getPackage() == null) {
            activity.startActivity(Intent.createChooser(share, "Share"));
        } else {
            activity.startActivity(share);
        }
    }

    @Deprecated
    public static void shareBitmapWithText(Activity activity, Bitmap bmp, String subject, String text){
        FileOutputStream out = null;
        try{
            // Same as shareBitmap, except the temp file goes under the activity's external files
            // directory and the share carries a subject and text.
            tempFile = File.createTempFile("share", ".jpg", activity.getExternalFilesDir(null));
            out = new FileOutputStream(tempFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        }
        catch(IOException e){
            Log.d(TAG, e.getMessage());
            return;
        }
        catch(OutOfMemoryError e){
            Toast.makeText(activity, "Not enough memory", Toast.LENGTH_SHORT).show();
            return;
        }
        shareFileWithText(activity, tempFile, subject, text);
    }

    public static void shareFileWithText(Activity activity, File file, String subject, String text){
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        shareFilesWithText(activity, files, subject, text);
    }

    public static void shareFilesWithText(Activity activity, ArrayList<File> files, String subject, String text){
        // Always uses the multiple-item action, even for one file, with every file's URI in a list
        // under EXTRA_STREAM; the text is parsed as HTML before being attached.
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.setType("plain/html");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        ArrayList<Uri> uris = new ArrayList<Uri>(files.size());
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Started without a chooser, so the system's own resolution decides the target.
        activity.startActivity(shareIntent);
    }

    public static void shareText(Activity activity, String subject, String text){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // The text is parsed as HTML, so markup becomes styled text while the declared type stays
        // text/plain.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

        activity.startActivity(shareIntent);
    }

    /**
     * true if a share target activity whose name starts with 'name' is installed, else false
     */
    public static boolean hasAppInstalled(String name) {

        Context context = AppKeys.getContext();
        PackageManager pm = context.getPackageManager();

        // Probe intent: the query lists only activities that accept a JPEG send carrying text, so
        // an app that only shares other types is not found.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "abc");
        intent.setType("image/jpeg");

        //query shareable items
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            // Matches the activity class name, not the package name, by prefix: "com.example"
            // matches "com.example.ShareActivity" and also "com.examplex.Foo".
            if (info.activityInfo.name.startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    public static void createSmsIntent(Activity activity, File file, CharSequence... keys) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("sms_body", "hello");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /**
     * Each of these checks passes one fixed prefix to hasAppInstalled.
     */
    public static boolean hasTwitter() {
        return hasAppInstalled("com.twitter");
    }

    public static boolean hasFacebook() {
        return hasAppInstalled("com.facebook");
    }

    public static boolean hasInstagram() {
        return hasAppInstalled("com.instagram");
    }

    public static boolean hasPinterest() {
        return hasAppInstalled("com.pinterest");
    }

    public static boolean hasLine() {
        return hasAppInstalled("jp.naver.line");
    }

    public static boolean hasTencent() {
        return hasAppInstalled("com.tencent");
    }

    public static boolean hasWeibo() {
        return hasAppInstalled("com.sina.weibo");
    }

    public static boolean hasKakaoTalk() {
        return hasAppInstalled("com.kakao.talk");
    }

    public static boolean hasKakaoStory() {
        return hasAppInstalled("com.kakao.story");
    }

    public static boolean hasWhatsapp() {
        return hasAppInstalled("com.whatsapp");
    }

    public static boolean hasSms() {
        return hasAppInstalled("com.android.mms");
    }

    /**
     * true if the share was started. Use android.intent.extra.TEXT to specify text
     *
     * @param keyValueStrings   a single text, or key 1,value 1,key 2,value 2 ...
     */
    public static boolean shareToApp(Activity activity, String name, File file, CharSequence... keyValueStrings) {

        boolean result = true;
        Intent share = new Intent(Intent.ACTION_SEND);

        //a single string is the text; more strings are key/value extras, sent as html
        if (keyValueStrings != null && keyValueStrings.length > 0) {

            // One string becomes plain EXTRA_TEXT; two or more must form key/value pairs. Example:
            // ("title", "Hi") adds one extra, while ("a", "b", "c") throws.
            if (keyValueStrings.length == 1) {
                share.putExtra(Intent.EXTRA_TEXT, keyValueStrings[0]);

            } else {
                if (keyValueStrings.length % 2 != 0) {
                    throw new RuntimeException("CharSequence array size must be multiple of 2");
                }

                for (int i = 0; i < keyValueStrings.length; i += 2) {
                    share.putExtra((String) keyValueStrings[i], keyValueStrings[i + 1]);
                }
            }
            // Any text sets text/html; the twitter check and an attached file below override it,
            // in that order.
            share.setType("text/html");
        }

        if (name.contains("twitter")) {	//twitter gets a plain text intent
            share.setType("text/plain");
        }

        // A missing or non-regular file is left out without notice, and the intent keeps its text
        // type.
        if (file != null && file.isFile()) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            String ext = FilePaths.getExtension(file.toString());
            if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                share.setType("image/" + "jpeg");
            } else {
                share.setType("image/" + ext);
            }
        }

        //share to this specific app
        if (TextUtils.isEmpty(name) ) {
            // An empty name skips matching, and the intent is started with no component and no
            // chooser.
            result = true;

        } else {
            result = false;
            Context context = AppKeys.getContext();
            PackageManager pm = context.getPackageManager();
            // The query uses the fully built intent, so the type chosen above decides which
            // activities can match.
            List<ResolveInfo> infos = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : infos) {
                // The loop does not stop at the first hit: every match overwrites the target
                // class, so the last matching activity in query order is launched.
                if (info.activityInfo.name.startsWith(name)) {
                    result = true;
                    share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }

        if (result) {
            activity.startActivity(share);

        } else {
            // When no activity matches, nothing is started and false is returned.
            Log.e(TAG, "Could not find share-able application with keyword " + name);
        }


        return result;
    }

    /**
     * These wrappers drop shareToApp's result, so callers cannot tell whether a share started.
     */
    public static void shareToSms(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.android.mms", file, keyValueStrings);
    }

    public static void shareToWhatsapp(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.whatsapp", file, keyValueStrings);
    }

    public static void shareToKakaoTalk(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.kakao.talk", file, keyValueStrings);
    }

    public static void shareToKakaoStory(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.kakao.story", file, keyValueStrings);
    }

    public static void shareToWeibo(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.sina.weibo", file, keyValueStrings);
    }

    public static void shareToTencent(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.tencent", file, keyValueStrings);
    }

    public static void shareToLine(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "jp.naver.line", file, keyValueStrings);
    }

    public static void shareToTwitter(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.twitter", file, keyValueStrings);
    }

    public static void shareToFacebook(Activity activity, File file, CharSequence... keyValueStrings) {
        // Tries the longer prefix first and falls back to the shorter one only when no activity
        // matched it; the fallback rebuilds the intent and queries again.
        boolean existed = shareToApp(activity, "com.facebook.katana", file, keyValueStrings);
        if (!existed) {
            shareToApp(activity, "com.facebook", file, keyValueStrings);
        }
    }

    public static void shareToInstagram(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.instagram", file, keyValueStrings);
    }

    public static void shareToPinterest(Activity activity, File file, CharSequence... keyValueStrings) {
        shareToApp(activity, "com.pinterest", file, keyValueStrings);
    }

}
