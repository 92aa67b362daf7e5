/*
 * Collects device facts through static methods: free memory from /proc/meminfo, storage sizes from
 * StatFs, screen size and density from DisplayMetrics, SDK level, network state, camera features
 * and which activities accept share intents. Many methods take their Context from
 * AppKeys.getContext() rather than a parameter, so that Context must be usable before they are
 * called. Density values pass from getDisplayMetrics2 through hasConsistentDpi into getDpi, which
 * caches dpi and dotsPerCm in static fields that the centimetre conversions read. The three share
 * checks also cache their answers in static state fields, so later calls skip the PackageManager
 * query.
 */
package com.selverel.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.selverel.geometry.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Several calls below, such as StatFs.getBlockSize, Camera and Html.fromHtml(String), are
 * deprecated on newer SDKs, and this annotation hides those warnings.
 */
@SuppressWarnings("deprecation")
public class DeviceInfo {
    
    /**
     * These three values are the states of the cached share checks. STATE_UNKNOWN matches the -1
     * each state field starts with and means no query has run yet.
     */
    public static final int STATE_YES = 1;
    public static final int STATE_NO = 0;
    public static final int STATE_UNKNOWN = -1;
    
    /**
     * This inch-to-centimetre factor is used by getDpi, getDotsPerCmForContext and
     * getScreenDiagonalCm.
     */
    public static final double CM_PER_INCH = 2.54;
        
    private final static String TAG = "DeviceInfo";
        
    /**
     * Adds up the number on every /proc/meminfo line that contains "MemFree:", plus "Inactive:"
     * lines from SDK 14 on, so pages the kernel can reclaim also count as free. Returns 0 if the
     * file can't be opened, and the sum so far if reading fails partway.
     */
    static public int readProcMemFreeKb()
    {
    	int totalFreeMemKb = 0;
    	File procMemFile = new File("/proc/meminfo");
    	try {
			FileInputStream input = new FileInputStream(procMemFile);
			InputStreamReader inputreader = new InputStreamReader(input);
			int size = 1024;
			BufferedReader procMemReader = new BufferedReader(inputreader, size);
			String line;
			totalFreeMemKb = 0;
			while (( line = procMemReader.readLine()) != null)
			{
		    	Log.d(TAG, "read: " + line);
		    	boolean isFree = line.contains("MemFree:");
				// Lines that contain "Inactive:" are only added from SDK 14 upward; on older SDKs
				// only MemFree counts.
				if(DeviceInfo.getSdkVersion() >= 14) {
					isFree = isFree || line.contains("Inactive:");
				}
				if( isFree )
			    {
			    	// read the number out from the string
			    	String num = line.replaceAll("[^0-9]", "");
			    	Log.d(TAG, "available asked = " + num);
			    	totalFreeMemKb += Integer.parseInt( num );
			    }
			}
			procMemReader.close();
			inputreader.close();
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return totalFreeMemKb;
    }
    
     /* info about the memory */
    static public long getAvailableMemory(Context context)
    {
    	// The ActivityManager figure is only logged here. The value returned comes from
    	// readProcMemFreeKb alone.
    	ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	activityManager.getMemoryInfo(memInfo);
    	
    	Log.d(TAG, "available memory (from memoryInfo): " + DeviceInfo.formatBytes(memInfo.availMem));
    	int totalFreeMemKb = DeviceInfo.readProcMemFreeKb();
    	
    	// The 1000L makes the product a long, so large kB counts can't overflow an int. For
    	// example, 200000 kB gives 200,000,000 bytes.
    	long availableBytes =  totalFreeMemKb*1000L;
    	Log.d(TAG, "available memory (from OS log): " + DeviceInfo.formatBytes(availableBytes));
    	
    	return availableBytes;
    }
	
	/**
	 * Determines if external storage is (currently) mounted.
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes are the available block count times the block size. Both are widened to long
	 * before they are multiplied, so 4096-byte blocks × 1,000,000 free blocks gives 4,096,000,000.
	 */
	public static long getInternalFreeBytes() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long freeBytes = blockSize * stat.getAvailableBlocks();
		return freeBytes;
	}
	
	public static long getInternalTotalBytes() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long totalBytes = blockSize * stat.getBlockCount();
		return totalBytes;
	}
	
	/**
	 * Returns -1 when isExternalStorageMounted is false, so callers must treat a negative value as
	 * "no external storage".
	 */
	public static long getExternalFreeBytes() {
		long externalBytes = -1;
		if (isExternalStorageMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			externalBytes = blockSize * stat.getAvailableBlocks();
		}
		return externalBytes;
	}
	
	/**
	 * Uses the same -1 rule as getExternalFreeBytes, but multiplies by the full block count
	 * instead of the available one.
	 */
	public static long getExternalTotalBytes() {
		long externalBytes = -1;
		if (isExternalStorageMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			externalBytes = blockSize * stat.getBlockCount();
		}
		return externalBytes;
	}
	
	/**
	 * Divides by 1024 up to twice to pick bytes, KB or MB, then puts separators into the digits. A
	 * MB value is kept as thousandths, so it can show three decimal places.
	 */
	public static String formatBytes(long bytes)
	{
    	String suffix = "bytes";
    	if (bytes >= 1024) {
    		suffix = "KB";
    		bytes /= 1024;
    		if (bytes >= 1024) {
    			suffix = "MB";
    			// value in thousandths of a MB, shown with 3 decimal places
    			bytes =(1000*bytes)/1024;
    		}
    	}
    	
    	// Worked MB case: 3,000,000,000 bytes → 2929687 KB → 2861022 thousandths → "2861.022" →
    	// "2,861.022MB".
    	StringBuilder buf = new StringBuilder(Long.toString(bytes));
    	// For MB, the last three digits are the fraction, so the point goes before them. Then end
    	// jumps to seven from the right, past ".ddd" and three whole digits, where the first comma
    	// goes.
    	int end = buf.length() - 3;
    	
    	if (suffix.equals("MB")) {
    		buf.insert(end, ".");
    		end = buf.length() - 7;
    	}

    	// Adds a comma every three digits, moving left. The end > 0 test stops a comma from going
    	// before the first digit, so 1000 bytes prints as "1,000bytes" and -1 prints as "-1bytes".
    	while (end > 0) {
    		buf.insert(end, ',');
    		end -= 3;
    	}
			
    	if (suffix != null)
    		buf.append(suffix);
    	return buf.toString();

	}
    
	/**
	 * In debug mode the method returns a fixed 128 and doesn't ask ActivityManager. Otherwise it
	 * returns the system's memory class in MB, using the AppKeys context.
	 */
	public static int getMemoryClassMb() {
		if (AppKeys.isDebugMode()) {
			return 128;
		} else {
			int max = ((ActivityManager)AppKeys.getContext().getSystemService(
			        Context.ACTIVITY_SERVICE)).getMemoryClass();
			return max;
		}
	}
	
	/**
	 * The divisions drop any remainder, so a 201,326,592-byte heap limit gives 192.
	 */
	public static int getMaxHeapMb() {
		return (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);
	}
	
	/**
	 * Reads the metrics of the default display of the given context. getScreenDisplayMetrics does
	 * the same with the AppKeys context.
	 */
	public static DisplayMetrics getDisplayMetrics2(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}
	
	public static DisplayMetrics getScreenDisplayMetrics() {
		Context context = AppKeys.getContext();
		return getDisplayMetrics2(context);
	}
	
	/**
	 * Returns the mean of xdpi and ydpi, so 400 and 404 give 402. The square-root value is only
	 * written to the log.
	 */
	private static double getAverageDpi(DisplayMetrics metrics) {
		double xdpi = metrics.xdpi;
		double ydpi = metrics.ydpi;
		double dpi = Math.sqrt(xdpi*xdpi + ydpi*ydpi);
		double avg = (xdpi+ydpi)/2.0;

		Log.d(TAG, "DPI = " + dpi + " avg = " + avg);
		return avg;
	}
	
	/**
	 * Accepts the metrics when MathUtils.coefficientOfVariation of the mean physical dpi and the
	 * densityDpi bucket is at most 0.15. It always reads the AppKeys display, whatever context the
	 * caller has.
	 */
	public static boolean hasConsistentDpi() {
		// check for inconsistent densities
		DisplayMetrics metrics = DeviceInfo.getScreenDisplayMetrics();
		double avg = getAverageDpi(metrics);
		int bestDpi = metrics.densityDpi;
		
		// check to make sure that our best guess for dpi isn't totally off.
		double coeff = MathUtils.coefficientOfVariation(avg, bestDpi);
		boolean goodMetrics = coeff <= .15; 
		if( !goodMetrics )
		{
			Log.e(TAG, "x/y dpi are bad: " + metrics.toString() + " " + metrics.densityDpi);
			return false;
		}
		return true;
	}
	
	/**
	 * A value of -1 marks dpi and dotsPerCm as not yet computed. After getDpi fills them once,
	 * every later call gets the cached value, whatever context it passes.
	 */
	private static double dpi = -1;
	private static double dotsPerCm = -1;  // for convenience since we convert dpi -> cm
	public static double getDpi(Context context)
	{
		if (dpi < 0)  // not set yet
		{
			DisplayMetrics metrics = DeviceInfo.getDisplayMetrics2(context);
			// The consistency test uses the AppKeys display metrics, but the dpi value taken after
			// it comes from the passed context's metrics.
			if (DeviceInfo.hasConsistentDpi())
			{
				dpi = getAverageDpi(metrics);
			} else {
				dpi = metrics.densityDpi;
			}
			// dotsPerCm is kept in step with dpi; for example, 320 dpi gives about 125.98 dots per
			// cm.
			dotsPerCm = dpi / CM_PER_INCH;  // update
		}
		return dpi;
	}
	
	public static int getDensityDpi()
    {
    	return getScreenDisplayMetrics().densityDpi;
	}
	
	public static double getDefaultDpi()
	{
		Context context = AppKeys.getContext(); 
		return getDpi(context);
	}
	
	public static double getDpiForContext(Context context) {
		return getDpi(context);
	}
	
	public static double getDotsPerCmForContext(Context context) {
		// Returns the cached value once getDpi has run. Otherwise getDpiForContext computes and
		// caches dpi, and the value is divided here as well.
		if( dotsPerCm > 0 )
			return dotsPerCm;
		else {
			double dpi = getDpiForContext(context);
			return dpi / CM_PER_INCH;
		}
	}
	
	/**
	 * When nothing is cached yet, falls back to the AppKeys context.
	 */
	public static double getDotsPerCm() {
		if( dotsPerCm > 0 )
			return dotsPerCm;
		else {
			Context context = AppKeys.getContext();
			return DeviceInfo.getDotsPerCmForContext(context);
		}

	}
	
	/**
	 * Scales by densityDpi / DENSITY_DEFAULT (160) and rounds, so 10 dp at 480 dpi gives 30 px.
	 * Unlike the centimetre conversions, it uses the density bucket, not the measured dpi.
	 */
	public static int dpToPx(int dp) {
		final float density = AppKeys.getContext().getResources().getDisplayMetrics().densityDpi;
		return Math.round(density / DisplayMetrics.DENSITY_DEFAULT * dp);
	}
	
	public static double dpToPixels(double dp) {
		double density = AppKeys.getContext().getResources().getDisplayMetrics().densityDpi;
		return dp * (density / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * This is the inverse of dpToPixels: 300 px at 480 dpi gives 100 dp.
	 */
	public static double pxToDp(double px) {
		double density = AppKeys.getContext().getResources().getDisplayMetrics().densityDpi;
		return (px * DisplayMetrics.DENSITY_DEFAULT)/density;
	}
	
	public static float pxToSp(float pixels) {
		// sp = px / scaledDensity
		return pixels / AppKeys.getContext().getResources().getDisplayMetrics().scaledDensity;
	}
	
	/**
	 * Uses the measured, cached dots per cm, so about 126 px makes 1 cm at 320 dpi.
	 */
	public static double pxToCm(double px) {
		return px / getDotsPerCm();
	}

	public static double cmToPx(double cm) {
		return cm * getDotsPerCm();
	}
	
	public static float spToPx(float sp) {
		// px = sp * scaledDensity
		return sp * AppKeys.getContext().getResources().getDisplayMetrics().scaledDensity;
	}
	
	/**
	 * With consistent dpi, each side is turned into inches with its own axis dpi before the
	 * Pythagorean step. For example, 1080/400 = 2.7 in and 1920/400 = 4.8 in give about 5.51 in,
	 * or 13.99 cm. Otherwise the pixel diagonal is divided by densityDpi.
	 */
	public static double getScreenDiagonalCm() {
		final DisplayMetrics metrics = DeviceInfo.getScreenDisplayMetrics();
		
		double widthPx = metrics.widthPixels;
		double heightPx = metrics.heightPixels;
		double diagonalPx;

		if( hasConsistentDpi() ) {
			// use xdpi and ydpi for better accuracy
			double width = widthPx / metrics.xdpi;  // in
			double height = heightPx / metrics.ydpi;
			diagonalPx = Math.sqrt(width*width+height*height); // in
		} else {
			diagonalPx = Math.sqrt(widthPx*widthPx+heightPx*heightPx);
			// use the 'best guess' of dpi
			diagonalPx /= metrics.densityDpi;  // convert to in
		}
        // In both branches, diagonalPx holds inches by this point, despite its name.
        return diagonalPx * CM_PER_INCH;
	}
	
	public static int getScreenWidthPx() {
		DisplayMetrics metrics = getScreenDisplayMetrics();
		return metrics.widthPixels;
	}
	
	public static int getScreenHeightPx() {
		DisplayMetrics metrics = getScreenDisplayMetrics();
		return metrics.heightPixels;
	}
	
	/**
	 * widthPixels and heightPixels follow the current orientation, so taking the smaller one gives
	 * the same value in portrait and landscape.
	 */
	public static int getShortSidePx() {
		DisplayMetrics metrics = getScreenDisplayMetrics();
		return (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
	}

	public static int getLongSidePx() {
		DisplayMetrics metrics = getScreenDisplayMetrics();
		return (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
	}
    
    @TargetApi(Build.VERSION_CODES.FROYO)
	public static int getSdkVersion() {
            return Build.VERSION.SDK_INT;
    }
    
    /**
     * Returns true only when a ConnectivityManager exists and its active network is present and
     * connected. isNetworkConnectedNow runs the same test with the AppKeys context.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null
                && conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected())
        {
            return true;
        }
        return false;
    }
    
    public static boolean isNetworkConnectedNow() {
    	Context context = AppKeys.getContext(); 
        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null 
                && conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected())
        {
            return true;
        }
        return false;
    }      
    
    /**
     * Returns true if the device has either the front-camera feature or the general camera
     * feature. Each check reports false below the SDK level it tests.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public static boolean hasAnyCamera() {
		return hasFrontCamera() || hasCameraFeature();
	}
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int getCameraCount() {
		// From GINGERBREAD on, the real count is returned. Before that, hasFrontCamera is always
		// false, so the 1-or-0 answer rests on FEATURE_CAMERA alone.
		if(DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
			return Camera.getNumberOfCameras();
		} else {
			// the camera count can't be queried here, so assume one camera if any camera feature exists
			if( hasAnyCamera() )
				return 1;
			else
				return 0;
		}
	}
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean hasFrontCamera() {
    	if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
    		return false;
    	} else {
    		PackageManager pm = AppKeys.getContext().getPackageManager();
    		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    	}
    }
    
    public static boolean hasCameraFeature() {
    	if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.FROYO) {
    		return false;
    	} else {
    		PackageManager pm = AppKeys.getContext().getPackageManager();
    		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    	}
    }
    
	/**
	 * Starts as STATE_UNKNOWN. canSendEmail stores YES or NO on its first full run, and later
	 * calls return that answer without querying again.
	 */
	private static int shareEmailState = -1;
    public static boolean canSendEmail() {
    	if( shareEmailState == STATE_YES )
    		return true;
    	else if( shareEmailState == STATE_NO )
    		return false;
    	
        final Context context = AppKeys.getContext();
        // The intent is only built to ask PackageManager whether any activity accepts ACTION_SEND
        // with this type and these extras. It is never started.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        final String dummySubject = "dummy subject";
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, dummySubject);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "share@mail.example" });
        final String dummyMessage = "random text";           
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, dummyMessage);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities( emailIntent, 0 );            
        if(activities.size() > 0)
        {
        	shareEmailState = STATE_YES;
            return true;
        }
        shareEmailState = STATE_NO;
    	return false;
	}
    
	private static int shareMultipleState = -1;
    /**
     * Asks the same way about ACTION_SEND_MULTIPLE with two stream URIs. Only intent resolution is
     * tested, so nothing is written to the attachment file and nothing is read from it.
     */
    public static boolean canSendMultipleImages() {
    	if( shareMultipleState == STATE_YES )
    		return true;
    	else if( shareMultipleState == STATE_NO )
    		return false;
    	
        final Context context = AppKeys.getContext();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/html");
        final String dummySubject = "random subject";
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, dummySubject);
        final Spanned dummyMessage = Html.fromHtml("random message" + "<br>\n" + "<br>\n");                  
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, dummyMessage);                
        final File extDir = context.getExternalFilesDir( null );
		File attachment = new File(extDir, "makeup_attachment.jpg");
        ArrayList<Uri> uris = new ArrayList<Uri>(2);
        uris.add( Uri.fromFile(attachment) );
        uris.add( Uri.fromFile(attachment) );
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);                
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities( emailIntent, 0 );            
        if(activities.size() > 0)
        {
        	shareMultipleState = STATE_YES;
            return true;
        }
        
       	shareMultipleState = STATE_NO;
    	return false;
	}
    
	private static int shareImageState = -1;
    /**
     * Tests ACTION_SEND with image/jpeg and one stream URI, and caches the result in
     * shareImageState like the other share checks.
     */
    public static boolean canShareImage() {
    	if( shareImageState == STATE_YES )
    		return true;
    	else if( shareImageState == STATE_NO )
    		return false;
    	
        final Context context = AppKeys.getContext();
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        final File extDir = context.getExternalFilesDir( null );
		File attachment = new File(extDir, "file.jpg");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment) );
        
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities( shareIntent, 0 );
        if(activities.size() > 0)
        {
        	shareImageState = STATE_YES;
            return true;
        }
        
       	shareImageState = STATE_NO; 
    	return false;
	}
    
	/**
	 * Unlike the share checks, this one caches nothing and queries PackageManager on every call.
	 */
	public static boolean canHandleIntent(Intent intent) {
		final Context context = AppKeys.getContext();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities( intent, 0 );            
        if(activities.size() > 0)
        {
            return true;
        }
		return false;
	}
	
	public static int countIntentHandlers(Intent intent) {
		Context context = AppKeys.getContext(); 
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		return list.size();
	}

    /**
     * Sets the MIME type from the file extension: jpg or jpeg give image/jpeg, and any other
     * extension gives image/<ext>, so .png gives image/png. The intent is then pinned to the first
     * preferred package found, and null is returned when none matches, so callers need a fallback.
     */
    public static Intent createShareIntent( File attachment ) {
		final String[] SHARE_APPS = new String[] { // in order of preference
			"com.twitter.android",
			"com.twidroid",
			"com.handmark.tweetcaster",
			"com.thedeck.android",
		};
	
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		String ext = FilePaths.getExtension(attachment.toString());
		if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
			shareIntent.setType("image/jpeg");
		} else {
			shareIntent.setType("image/"+ext);
		}
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment) );
		
        // pick the first preferred app that can handle the intent
        PackageManager pm = AppKeys.getContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities( shareIntent, 0 );
        if ( activities == null ) {
        	return null;
        } else {
        	// Because preferences form the outer loop, list order wins over the order
        	// PackageManager returns activities in, and a prefix match also accepts longer package
        	// names.
        	for (int appNo=0; appNo<SHARE_APPS.length; appNo++) {
        		for (ResolveInfo ri : activities) {
        			String packageName = ri.activityInfo.packageName;
        			if (packageName != null && packageName.startsWith(SHARE_APPS[appNo])) {
        				shareIntent.setPackage(packageName);
                		return shareIntent;
        			}
                }
        	}
        	return null;
        }
	}
    
    /**
     * Never returns null: if PackageManager gives a null list, the caller gets an empty ArrayList.
     */
    public static List<ResolveInfo> queryActivities( Intent intent ) {
    	final PackageManager packageManager = AppKeys.getContext().getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		if (list == null) {
			return new ArrayList<ResolveInfo>();
		} else {
			return list;
		}
	}

    
   	public static String getDeviceModel() {
   		return Build.MODEL;
   	}
    
    /**
     * Logs the pixel size, the dp size, densityDpi and the mean of xdpi and ydpi at debug level.
     */
    public static void logScreenInfo() {
		int screenWidth = getScreenWidthPx();
		int screenHeight = getScreenHeightPx();
		double screenWidthDp = pxToDp(getScreenWidthPx());
		double screenHeightDp = pxToDp(getScreenHeightPx());
    	final String newline = System.getProperty("line.separator");
    	
    	DisplayMetrics metrics = DeviceInfo.getScreenDisplayMetrics();
		double fuzzyMetrics = getAverageDpi(metrics);
		
		String output = "Screen Size: " + screenWidth + " x " + screenHeight + " (pixels) " + screenWidthDp + " x " + screenHeightDp + " (dp)" + newline 
				+ "Screen Density: estimate " + metrics.densityDpi + " precise (may not be accurate) " + fuzzyMetrics + newline;
		Log.d(TAG, output);
    }
    
    /**
     * When external storage isn't mounted, the external figures print as "-1bytes", because the -1
     * value goes straight into formatBytes.
     */
    public static void logMemoryInfo() {
    	final String nl = System.getProperty("line.separator");
		
		String memoryStats = "Memory Class: " + getMemoryClassMb() + " / Maximum Memory: " + getMaxHeapMb() + nl +
				"Internal Memory (Available/Total): " + DeviceInfo.formatBytes(getInternalFreeBytes()) + " / " + DeviceInfo.formatBytes(getInternalTotalBytes()) + nl +
				"External Memory (Available/Total): " + DeviceInfo.formatBytes(getExternalFreeBytes()) + " / " + DeviceInfo.formatBytes(getExternalTotalBytes()) + nl;
		Log.d(TAG, memoryStats);
    }
    
}
