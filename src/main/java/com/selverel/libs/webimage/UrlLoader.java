package com.selverel.libs.webimage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;
import com.selverel.utils.GalleryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class UrlLoader  {
	public static String getCachePath(String url) {
    	File out;
    	if (!url.startsWith("file://")) {
    		File dir = FilePaths.getCacheDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			out = new File(dir, url);
    	} else {
    		out = new File(url.substring("file://".length()));
    	}
    	return out.getAbsolutePath();
	}
    
    /**
     * Returns null without creating the file when the thread is already interrupted; otherwise it
     * copies the whole stream and returns the absolute path.
     */
    private static String downloadToFile(String dest, Uri url) throws MalformedURLException, IOException {
    	final Context context = AppKeys.getContext();

    	if (Thread.currentThread().isInterrupted())
    		return null;

    	File out;
    	if (!dest.startsWith("file://")) {
    		File dir = FilePaths.getCacheDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			out = new File(dir, dest);
    	} else {
    		out = new File(dest.substring("file://".length()));
    	}

		InputStream is = null;
    	if (!url.toString().startsWith("http://") && !url.toString().startsWith("https://")) {
			is = context.getContentResolver().openInputStream(url);
    	} else {
    		URL u = new URL(url.toString());
    		is = u.openStream();
    	}
    	OutputStream fos = new FileOutputStream(out);
    	IOUtils.copy(is, fos);
    	fos.close();
    	is.close();
    	return out.getAbsolutePath();
    }
    
    /**
     * Makes retry+1 attempts, so retry 2 means three tries. A missing file swaps the gallery
     * provider before the next try and stops if no swap exists; other I/O errors and a null result
     * retry with the same Uri, while a malformed URL is rethrown unchecked.
     */
    public static String downloadWithRetry(String dest, Uri url, int retry) {
    	Uri repeat = url;
    	for (int i=0; i<(retry+1); ++i) {
    		try {
    			String out = downloadToFile(dest, repeat);
    			if (out != null)
    				return out;
    		} catch (FileNotFoundException e) {
    			if (i == retry) {
					e.printStackTrace();
					return null;
				} else {
					repeat = GalleryUtils.swapGalleryProvider(repeat);
					if (repeat == null)
						return null;
				}
    		} catch (MalformedURLException e) {
    			throw new RuntimeException("Malformed " + repeat.toString(), e);
    		} catch (IOException e) {
    			//keepGoing normally
    		}
    	}
    	return null;
    }
    
	public static String downloadUrlWithRetry(String dest, String url, int retry) {
		return downloadWithRetry(dest, Uri.parse(url), retry);
	}
    
    /**
     * Recurses instead of looping and, once retries run out, throws on a missing file rather than
     * returning null. Only the two gallery providers are opened through the content resolver; any
     * other Uri must parse as a URL.
     */
    public static String downloadImageRetry(String string, Uri push, int retry) {
		File downDir = FilePaths.getCacheDir();
		File localImg = null;
		final Context context = AppKeys.getContext();
		if (Thread.currentThread().isInterrupted())
			return null;
		if (!downDir.exists()) {
			downDir.mkdirs();
		}
		localImg = new File(downDir, string);
		// This check comes after the cache directory is created, so a negative retry still creates
		// the directory.
		if (retry < 0) {
			throw new IndexOutOfBoundsException("retry is negative? " + retry);
		}
    	InputStream is = null;
    	try {
    		if (push.toString().startsWith("content://com.google.android.gallery3d") ||
        		push.toString().startsWith("content://com.android.gallery3d.provider")) {
    			is = context.getContentResolver().openInputStream(push);
        	} else {
        		URL url = new URL(push.toString());
        		is = url.openStream();
        	}
        	OutputStream fos = new FileOutputStream(localImg);
        	IOUtils.copy(is, fos);
        	fos.close();
        	is.close();
        	return localImg.getAbsolutePath();
    	} catch (final FileNotFoundException e) {
    		if (retry == 0) {
				throw new RuntimeException("file not found " + push.toString(), e);
			}
    		// A successful swap gets exactly one more attempt with retry 0. If the swap is null,
    		// the call recurses with the same Uri and half the retries.
    		Uri nxt = GalleryUtils.swapGalleryProvider(push);
    		if (nxt != null)
    			return downloadImageRetry(string, nxt, 0);
    		else
    			return downloadImageRetry(string, push, retry/2);
    	} catch (MalformedURLException e) {
    		throw new RuntimeException("Malformed " + push.toString(), e);
    	} catch (IOException e) {
    		// If every failure is a plain I/O error, each one uses up one retry; with retry 3
    		// there are at most four attempts before null is returned.
    		if (retry > 0)
    			return downloadImageRetry(string, push, retry-1);
    	}
		return null;
	} 
    
    /**
     * beginTimeout posts this as the watchdog; when the main handler runs it, it cancels the
     * loader's current read.
     */
    static class CancelTask implements Runnable {
    	UrlLoader loader;
    	public CancelTask(UrlLoader client) {
    		loader = client;
    	}
    	
		@Override
		public void run() {
			loader.cancel();
		}
    }
    
    Handler handler;
    Thread worker;
    /**
     * Set by cancel. readLines checks it after opening the stream, and endTimeout uses it to clear
     * the interrupt flag that cancel left on the worker thread.
     */
    boolean cancelled;
    int timeoutMs;
    CancelTask watchdog;

    public UrlLoader() {
    	handler = ThreadUtils.getMainHandler();
    	worker = null;
    	cancelled = false;
    	timeoutMs = 10000;
    	watchdog = new CancelTask(this);
    }

    /**
     * Turns a malformed URL into an unchecked exception; readLines calls this before beginTimeout,
     * so no watchdog is left posted.
     */
    static URL toUrl(String url) {
    	try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException("malformed url: "+url, e);
		}
    }

    /**
     * Both the normal path and the IOException path call endTimeout after beginTimeout, which
     * frees worker for the next read; it returns null on cancellation or on an I/O failure.
     */
    List<String> readLines(String url) {
    	List<String> out = null;
    	URL u = toUrl(url);
    	beginTimeout();
    	InputStream is = null;
    	try {
    		is = u.openStream();
    		if (cancelled) {
    			IOUtils.closeQuietly(is);
    			endTimeout();
    			return null;
    		}
        	out = IOUtils.readLines(is, "UTF-8");
        	endTimeout();
        	IOUtils.closeQuietly(is);
        	return out;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	IOUtils.closeQuietly(is);
    	endTimeout();
    	return out;
    }

    /**
     * Throws if another read is already in progress on this instance. The watchdog fires timeoutMs
     * later, 10 seconds by default, on the handler's thread.
     */
    void beginTimeout() {
    	synchronized(this) {
    		if (worker != null)
    			throw new RuntimeException("one at a time only");
    		worker = Thread.currentThread();
    		cancelled = false;
    		handler.postDelayed(watchdog, timeoutMs);
    	}
    }

    /**
     * Removing the watchdog under the lock stops it from firing after the read. If it already
     * fired, Thread.interrupted clears the flag it set on this thread, so later blocking calls are
     * not interrupted.
     */
    void endTimeout() {
    	synchronized(this) {
    		if (worker == null)
    			throw new RuntimeException("was it doing something?");
    		worker = null;
    		handler.removeCallbacks(watchdog);
    		if (cancelled)
    			Thread.interrupted();
    		cancelled = false;
    	}
    }

    public List<String> fetchLines(String url) {
    	return fetchLinesRetry(url, 3);
    }
    
    /**
     * Tries up to retries times and stops at the first non-null result; retries of zero or less
     * returns null without making a request.
     */
    public List<String> fetchLinesRetry(String url, int retries) {
    	List<String> out = null;
    	for (int i=0; i<retries; ++i) {
			out = readLines(url);
			if (out != null) {
				break;
			}
		}
		return out;
    }

	/**
	 * Called by the watchdog on the handler's thread, or from any other thread; it interrupts the
	 * worker only while a read is active.
	 */
	public void cancel() {
		synchronized (this) {
			cancelled = true;
			if (worker != null) {
				worker.interrupt();
			}
		}
	}
}
