/*
 * Holds per-app keys and the chosen store in a lazily created singleton, plus static helpers built
 * on a static application Context. The helpers cover app name and version, installer and package
 * checks, store intents and web URLs, permissions, debug-certificate detection and a background
 * stats request. setApplication or setContext must run before any helper reaching getContext,
 * which throws otherwise. The store field drives the URL choice, and detectAmazonStore sets it
 * when the installer name contains amazon.
 */
package com.selverel.utils;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.libs.bitmap.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class AppKeys {

	private static final String TAG = "AppKeys";

	public String chartboostKey;

	public String flurryKey;
	public String spareKey;
	public String spareKey2;
	public String spareKey3;

	public static Context context;

	public static Application application;

	public enum StoreType {
		GooglePlay,
		Amazon,
		Samsung,
		SlideME,
		GetJar
	}

	/**
	 * Sets store to Amazon only when the installer matches; otherwise store keeps its current
	 * value.
	 */
	public boolean detectAmazonStore(){

		if(isInstalledFromAmazon()) {
			store = StoreType.Amazon;
			return true;
		}
		return false;

	}

	/**
	 * Null means no store was chosen; the intent and URL builders then fall through to the Google
	 * Play forms.
	 */
	public StoreType store = null;

	public String[] adMobIds = null;
	public String[] adMobIds2 = null;

	static boolean debugMode = false;

	public static void setDebugMode(boolean d){
		debugMode = d;
	}

	public static boolean isDebugMode(){
		return debugMode;
	}

	static AppKeys instance = null;

	/**
	 * Creates an empty AppKeys on first use; after setInstance, callers get the replacement
	 * instead.
	 */
	public static AppKeys getInstance() {
		if (instance == null) {
			instance = new AppKeys();
		}
		return instance;
	}

	public static void setInstance(AppKeys a) {
		instance = a;
	}


	public static Context getContext() {
		if (context == null)
			throw new RuntimeException("AppKeys setContext not set");
		return context;
	}

	public static AssetManager getAssetManager() {
		return AppKeys.getContext().getAssets();
	}

	public static void setContext(Context c) {
		// Keeps the application context rather than the given one, so a passed activity is not
		// held by this static field.
		context = c.getApplicationContext();
	}

	public static String getPackageName2() {
		return getContext().getPackageName();
	}

	public static String getAppName() {
		PackageManager packageManager = AppKeys.getContext().getPackageManager();
		ApplicationInfo applicationInformation;
		try {
			applicationInformation = packageManager.getApplicationInfo(AppKeys.getContext().getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			applicationInformation = null;
		}
		// Falls back to Unknown when the package info lookup fails.
		final String applicationName = (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "Unknown");
		return applicationName;
	}

	public static void openStorePage(Context context, String packagename) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String url = null;

		AppKeys app = AppKeys.getInstance();
		// Amazon wins if either the installer or the store field says so, then Samsung with extra
		// flags, else the market scheme.
		if (isInstalledFromAmazon() || app.store == StoreType.Amazon)
			url = "amzn://apps/android?p="+packagename;
		else if (app.store == StoreType.Samsung) {
			url = "samsungapps://ProductDetail/" + packagename;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (DeviceInfo.getSdkVersion() > 11)
				intent.addFlags(0x00000020);// Intent.FLAG_INCLUDE_STOPPED_PACKAGES
		} else url = "market://details?id=" + packagename;

		intent.setData(Uri.parse(url));
		// If nothing handles the chosen link, retries once with the market scheme and shows a
		// toast when that fails too.
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			url = "market://details?id=" + packagename;

			try {
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException e2) {
				DialogUtils.showToast("No app store found.");
			}
		}
	}

	public static void openCurrentAppStorePage(Context context){
		openStorePage(context, getPackageName2());
	}

	public static String getStoreUrl() {
		return buildStoreUrl(getPackageName2());
	}

	public static String buildStoreUrl(String packageName) {
		final StringBuilder buffer = new StringBuilder();
		// Reads the static instance directly, so an AppKeys must already exist. SlideME gets a web
		// URL here, while openStorePage has no separate scheme for it.
		if (instance.store == StoreType.Samsung) {
			buffer.append("http://www.samsungapps.com/appquery/appDetail.as?appId=");
		} else if (instance.store == StoreType.Amazon) {
			buffer.append("http://www.amazon.com/gp/mas/dl/android?p=");
		} else if (instance.store == StoreType.SlideME) {
			buffer.append("http://slideme.org/app/");
		} else {
			buffer.append("http://play.google.com/store/apps/details?id=");
		}

		buffer.append(packageName);

		return buffer.toString();
	}


	public static boolean isPackageInstalled(String packagename) {
		PackageManager pm = AppKeys.getContext().getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Any found package gives true; the flag only affects what the returned info contains.
		return (pi == null) ? false : true;
	}

	public static void launchApp(String packagename) {
		Intent intent = AppKeys.getContext().getPackageManager().getLaunchIntentForPackage(packagename);
		if (intent == null)
			return;
		AppKeys.getContext().startActivity(intent);
	}

	public static String getInstallerPackageName2() {
		PackageManager packageManager = AppKeys.getContext().getPackageManager();
		String installer = packageManager.getInstallerPackageName(getPackageName2());
		return installer;
	}

	public static boolean isInstalledFromAmazon() {
		String installer = getInstallerPackageName2();
		if (installer != null && installer.toLowerCase(Locale.US).contains("amazon")) {
			return true;
		} else {
			return false;
		}
	}

	public static int getVersionCode() {
		// -1 means this app's own package info could not be read.
		int rV = -1;
		try {
			rV = getContext().getPackageManager().getPackageInfo(getPackageName2(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return rV;
	}


	public static void setApplication(Application a){
		application = a;
		// The context comes from the application only if none was set earlier, so an earlier
		// setContext call wins.
		ThreadUtils.startAsyncFix();

		if (context == null)
			setContext(application);
	}

	public static Application getApplication(){

		if (application == null)
			throw new RuntimeException("must call setApplication first");

		return application;
	}

	public static boolean isDebugBuild(){

		// Any lookup or certificate failure counts as not a debug build.
		try {
			return isDebugSigned();
		} catch (PackageManager.NameNotFoundException | CertificateException e) {
			return false;
		}
	}

	/**
	 *
	 * returns true if the build is signed with a certificate
	 * whose issuer name contains 'debug'
	 */

	public static boolean isDebugSigned() throws PackageManager.NameNotFoundException, CertificateException {
		Context context = AppKeys.getContext();
		android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName2(), android.content.pm.PackageManager.GET_SIGNATURES);

		String f = "X.509";
		CertificateFactory certFactory = CertificateFactory.getInstance(f);
		// Only the first signature is examined; its issuer name is matched case-insensitively
		// against debug.
		InputStream in = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
		String developer = cert.getIssuerDN().getName();
		Log.d(TAG, "debug = :) "+developer);

		return developer.toLowerCase(Locale.US).contains("debug");
	}

	public static void sendAppStats(){

		// Stats are sent only from debug-signed builds.
		if (!AppKeys.isDebugBuild())
			return;

		final String appname = AppKeys.getAppName();
		final String[] adMobIds = AppKeys.getInstance().adMobIds;
		final String[] adMobIds2 = AppKeys.getInstance().adMobIds2;
		final String flurryKey = AppKeys.getInstance().flurryKey;
		final String chartboostKey = AppKeys.getInstance().chartboostKey;

		final String packagename = AppKeys.getPackageName2();

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority("stats.example");
		builder.appendEncodedPath("tools/stats/admob/php/recordapp.php");

		if (!TextUtils.isEmpty(appname))
			builder.appendQueryParameter("appname", appname);

		// IDs from both arrays are joined, each followed by a comma, so {a,b} and {c} give
		// "a,b,c,". The parameter is left out when there are no IDs.
		String ids = "";
		if (adMobIds != null) {
			for (String id : adMobIds) {
				ids += id + ",";
			}
		}
		if (adMobIds2 != null) {
			for (String id : adMobIds2) {
				ids += id + ",";
			}
		}
		if (!TextUtils.isEmpty(ids))
			builder.appendQueryParameter("admobid", ids);
		if (!TextUtils.isEmpty(flurryKey))
			builder.appendQueryParameter("flurrykey", flurryKey);

		if (!TextUtils.isEmpty(chartboostKey))
			builder.appendQueryParameter("chartboostkey", chartboostKey);

		if (!TextUtils.isEmpty(packagename))
			builder.appendQueryParameter("packagename", packagename);

		builder.appendQueryParameter("os", "andorid");

		final String url = builder.build().toString();

		// The request runs on a new thread so the caller does not wait on the network. Only the
		// response code is read, and failures are printed, not rethrown.
		Thread t = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection urlConnection = null;
				InputStream in = null;
				try {
					URL url2 = new URL(url);
					urlConnection = (HttpURLConnection) url2.openConnection();
					// Only the connect timeout is set; waiting for the response uses the
					// connection's default.
					urlConnection.setConnectTimeout(10000);

					urlConnection.getResponseCode();

					// the url carries the app keys, so it is not logged
					Log.d(TAG, "SENT app stats");

				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(in);
				}

			}
		});
		t.start();
	}



	public static boolean hasPermission(String permission){
		// True only when the calling process or this app holds the permission.
		return getContext().checkCallingOrSelfPermission(permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasStoragePermission(){
		return hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
	}

}
