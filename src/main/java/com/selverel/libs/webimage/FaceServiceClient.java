/*
 * Talks to remote HTTP services to alter a face image and to detect points in one. registerBitmap
 * uploads a bitmap as a multipart PNG and keeps the comma-separated reply in faceId and
 * coordinates. modifyImage then sends those fields back, reads an image name as text and downloads
 * that image through fetchBitmap; modifyBitmap chains the two and sets ready on failure.
 * detectPoints and scaleAndDetect post a JPEG to a separate service and parse a list of integers,
 * scaling them back up when the bitmap was shrunk first. busy guards host and apiBase, and
 * currentStream lets closeStream abort a bitmap download from another thread.
 */
package com.selverel.libs.webimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.utils.ElapsedTimer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class FaceServiceClient {
	public static final String ASSIGN_URL = "http://api.example/api/assign.php?scale=1";
	public static final String API_KEY = "key=YOUR_API_KEY";
	static final String REGSERVICE_URL = "http://service.example/app/regservice.php?psx=" + 24;
	
	/**
	 * Each constant holds an integer that callers pass to sendTrack; the values run consecutively
	 * upward from 35000000.
	 */
	public enum TrackEvent {
		TRACK_START(35000000+0),
		TRACK_VIDEO(35000000+1),
		TRACK_CAMERA(35000000+2),
		TRACK_ALBUM(35000000+3),
		TRACK_FBUPLOAD(35000000+4),
		TRACK_EMAIL(35000000+5),
		TRACK_SAVE(35000000+6),
		TRACK_FACEBOOK(35000000+7);
		
		public final int value;
	    private TrackEvent(int value) {
	         this.value = value;
	    }
		
	    public int getValue() {
	    	return value;
	    }
	};
	
	/**
	 * Runnable used by sendTrack: it makes one GET of url through the shared instance and drops
	 * both the reply and any Exception, so a tracking failure does not reach the caller.
	 */
	public static class TrackTask implements Runnable {
		public String url;
		@Override public void run() {
			try {
				getInstance().fetchString(url);
			} catch (Exception e) {};
		}
	};
	
	/**
	 * Starts a new thread per call; the tracker parameter is event plus 7, so TRACK_ALBUM's
	 * 35000003 is sent as 35000010.
	 */
	public static void sendTrack(int event) {
		TrackTask task = new TrackTask();
		task.url = "http://tracker.example/api/track.php?key=YOUR_TRACKING_KEY&android=1&tracker=" + (7+event);
		new Thread(task).start();
	}
	
	private static final String LOG_TAG = "MFClient";

	public static FaceServiceClient instance = null;
	public String host;
	public String apiBase;
	public String faceId;
	public String[] coordinates;
	/**
	 * While ready is true, each getInstance call runs refreshHost; refreshHost clears it only
	 * after building apiBase, and modifyBitmap sets it again on failure.
	 */
	public boolean ready;
	/**
	 * The buffered stream that fetchBitmap is decoding, or null; it is read and written under this
	 * object's lock so closeStream can close it from another thread.
	 */
	public InputStream currentStream;
	/**
	 * True while refreshHost is replacing host and apiBase, and getHost and getApiBase poll it
	 * before reading; it starts true, so those getters wait until a refreshHost call clears it.
	 */
	public boolean busy;
	
	public FaceServiceClient() {
		faceId = null;
		coordinates = null;
		currentStream = null;
		ready = true;
		busy = true;
	}
	
	/**
	 * On first use refreshHost runs twice: once after construction, and again because ready starts
	 * true and refreshHost leaves it unchanged when no host is set. Later calls refresh only while
	 * ready is still true.
	 */
	public static FaceServiceClient getInstance() {
		if (instance == null) {
			instance = new FaceServiceClient();
			instance.refreshHost();
		}
		if (instance.ready) {
			instance.refreshHost();
		}
		
		return instance;
	}
	
	/**
	 * Joins all lines with their terminators removed, so a multi-line body comes back as one
	 * string; a read failure part-way discards what was read and returns null. The reader is not
	 * closed here, and callers close the underlying stream.
	 */
	public String readStream(InputStream in) {
		  BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				sb = null;
			}
			return sb!=null?sb.toString():null;
	}
	
	/**
	 * Downloads and decodes an image with 30-second connect and read timeouts; it returns null for
	 * an unparsable path, a connection error, an interrupted thread or data that cannot be
	 * decoded.
	 */
	public Bitmap fetchBitmap(String path) {
		Bitmap out = null;
		URI url = null;
		try {
			url = new URI(path);
		} catch (URISyntaxException e) {
		}
		if (url == null) {
			Log.d(LOG_TAG, "error: could not make uri [" + path + "]");
		} else {
			BufferedInputStream bis = null;
			InputStream is = null;
			boolean error = false;
			try {
				URLConnection con = url.toURL().openConnection();
				con.setReadTimeout(30000);
				con.setConnectTimeout(30000);
				con.connect();
				is = con.getInputStream(); 
	            bis = new BufferedInputStream(is, 8192);
			} catch (MalformedURLException ex) {
		    	  error = true;
			} catch (IOException ex) {
		    	  error = true;
			} catch (Exception ex) {
		    	  error = true;
			}
			// an interrupted thread counts as a failed download; the flag is always cleared
			error = Thread.interrupted() || error;
			if (!error) {
				// Publishing the stream under the lock lets closeStream close it from another
				// thread while decodeStream is still reading.
				synchronized(this) {
					currentStream = bis;
				}
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// ARGB_8888 with inScaled false keeps full colour depth and the image's own pixel
				// size, with no density scaling.
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opt.inScaled = false;
				
				out = BitmapFactory.decodeStream(bis, null, opt);
			}
			try {
				if (bis != null) bis.close();
				if (is != null) is.close();
			} catch (IOException e) {
			} catch (Exception e) {}
			// Cleared after closing so that a later closeStream does not act on a download that
			// has already finished.
			synchronized(this) {
				currentStream=null;
			}
			return out;
		}
		return out;
	}

	/**
	 * Closes the stream fetchBitmap is decoding, if there is one. Because it takes the same lock
	 * as fetchBitmap's assignments, it sees either the live stream or null.
	 */
	public void closeStream() {
		synchronized(this) {
			if (currentStream != null) {
				try {
					currentStream.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Plain GET with no timeouts set; it returns the body from readStream, or null for a bad path
	 * or an I/O failure, while other runtime exceptions propagate.
	 */
	public String fetchString(String path) {
		String out = null;
		URI url = null;
		try {
			url = new URI(path);
		} catch (URISyntaxException e) {
		}
		if (url == null) {
			Log.d(LOG_TAG, "error: could not make uri [" + path + "]");
		} else {
			InputStream is = null;
			try {
				URLConnection con = url.toURL().openConnection();
				con.connect();
				is = con.getInputStream(); 
				out = readStream(is);
			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
			}  
			try {
				if (is != null) is.close();
			} catch (IOException e) {}
			return out;
		}
		return out;
	}

	/**
	 * busy is cleared before each return, so threads polling in waitWhileBusy are released on
	 * every path through this method.
	 */
	public boolean refreshHost() {
		boolean ok = false;
		synchronized(this) {
			busy = true;
			host = null;
			apiBase = null;
			host = null;
			// no host is assigned, so the client stays not ready
			if (host == null) {
				busy = false;
				return false;
			}
			apiBase = "http://" + host + "/api";
			busy = false;
			if (apiBase != null) {
				ok = true;
				ready = false;
			} else {
				ready = true;
			}
		}
		return ok;
	}

	public boolean isBusy() {
		synchronized(this) {
			return busy;
		}
	}
	
	/**
	 * Polls every 100 ms and swallows interrupts, so an interrupted thread still stays here until
	 * busy is cleared; the result is always true.
	 */
	public boolean waitWhileBusy() {
		while (isBusy()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}
	
	/**
	 * Waits out refreshHost first so that it does not read apiBase in the middle of a reset; the
	 * result can still be null when no host was assigned.
	 */
	public String getApiBase() {
		waitWhileBusy();
		synchronized(this) {
			return apiBase;
		}
	}
	
	public String getHost() {
		waitWhileBusy();
		synchronized(this) {
			return host;
		}
	}

	/**
	 * Sends bmp as a quality-90 JPEG in one multipart part named files, with 60-second timeouts,
	 * and returns the body joined by readStream. Any exception yields null, including the
	 * IOException that getInputStream throws on an error status.
	 */
	public String postBitmap(Bitmap bmp, String to) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary named in the Content-Type header must match the delimiters written below,
		// and the closing delimiter adds two trailing hyphens.
		String boundary =  "*****";
		
		Log.d(LOG_TAG, "url = " + to);
		
		try
		{
			URL url = new URL(to);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			
			conn.setDoInput(true); 
			conn.setDoOutput(true); 
			conn.setUseCaches(false); 
			
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Connection", "Keep-Alive"); 
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			
			DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\"file1.jpeg\"" + lineEnd);
			dos.writeBytes(lineEnd);
			
			// The compressed bytes go straight into the request body, between the part header and
			// the closing boundary.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, dos); 
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			
			// The timer starts after the body is written, so the logged time covers only the wait
			// for the response.
			ElapsedTimer timer = new ElapsedTimer();
			
			// Responses from the server (code and message) 
			int serverResponseCode = conn.getResponseCode(); 
			String serverResponseMessage = conn.getResponseMessage(); 
			Log.d(LOG_TAG, "Server Response took "+timer.elapsedSeconds()+" seconds");
			Log.d(LOG_TAG, "response code: "+serverResponseCode); 
			Log.d(LOG_TAG, "response message: "+serverResponseMessage);

			String rr = readStream(conn.getInputStream());
			Log.d(LOG_TAG, "rr=" + rr);
			dos.flush();
			dos.close();
			
			return rr;
		} catch (Exception ex) {
			Log.d(LOG_TAG,"failed to send bitmap");
		}		
		return null;
	}
	
	/**
	 * Uploads bmp as a PNG part named Filedata to the register endpoint under apiBase and stores
	 * the reply in faceId and coordinates. A reply with fewer than 5 comma-separated fields resets
	 * both fields to null and returns false. A true result is what modifyImage relies on.
	 */
	public boolean registerBitmap(Bitmap bmp) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
        String url = getApiBase() + "/register.php?" +API_KEY+ "&Filedata=1";
        // The key is masked before the URL is logged.
        Log.d(LOG_TAG, "url = " + url.replace(API_KEY, "key=***"));
        
		try {
			URL endPoint = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)endPoint.openConnection();
			conn.setDoInput(true); 
			conn.setDoOutput(true); 
			conn.setUseCaches(false); 
			
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Connection", "Keep-Alive"); 
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" +boundary);
			
			DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"Filedata\"; filename=\"file.png\"" + lineEnd);
			dos.writeBytes(lineEnd);
			
			// PNG is lossless, so the quality value 89 does not change the bytes written.
			bmp.compress(Bitmap.CompressFormat.PNG, 89, dos); 
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			
			// Responses from the server (code and message) 
			int serverResponseCode = conn.getResponseCode(); 
			String serverResponseMessage = conn.getResponseMessage(); 
			
			Log.d(LOG_TAG, "response code: "+serverResponseCode+"\n"+"haha" + "\n" + "blabla");
			Log.d(LOG_TAG, "response: "+serverResponseMessage);

			String rr = readStream(conn.getInputStream());
			// The reply is comma-separated: the first field is the face id and the following
			// fields are coordinates. Fewer than 5 fields is rejected.
			String[] coords = rr.split(",");
			faceId = coords[0];
			coordinates = coords;
			Log.d(LOG_TAG, "rr=" + rr);
			dos.flush();
			dos.close();
			if (coordinates.length < 5) {
				faceId = null;
				coordinates = null;
				return false;
			}

			return true;
			} catch (Exception ex) {
				Log.d(LOG_TAG,"failed to send bitmap");
			}
			return false;
		}

	/**
	 * Posts bmp to the registration service and parses the reply as space-separated integers. It
	 * returns null if there is no reply or any token is not an integer, so an empty reply or a
	 * double space also gives null, because an empty token fails parseInt.
	 */
	public int[] detectPoints(Bitmap bmp) {
		int points[] = null;
		String raw = postBitmap(bmp, REGSERVICE_URL);
		Log.d(LOG_TAG, "got string '" + raw + "'");
		if (raw == null) {
			return null;
		}
		String[] coords = raw.split(" ");
		points = new int[coords.length];
		try {
			for (int i=0; i<points.length; ++i) {
				points[i] = Integer.parseInt(coords[i]);
			}
		} catch (Exception e) {
			points = null;
		}
		return points;
	}
	
	public static double[] toDoubles(int pts[]) {
		double[] out = new double[pts.length];
		for (int i=0; i<pts.length; ++i)
			out[i] = pts[i];
		return out;
	}
	
	/**
	 * Math.round rounds halves upward, so 12.5 becomes 13 and -12.5 becomes -12.
	 */
	public static int[] toInts(double pts[]) {
		int[] out = new int[pts.length];
		for (int i=0; i<pts.length; ++i)
			out[i] = (int) Math.round(pts[i]);
		return out;
	}
	
	/**
	 * Shrinks a bitmap wider than maxDim to that width before detection, then multiplies the
	 * returned values by the width ratio so they refer to the original pixels. A maxDim of zero or
	 * less means no shrinking.
	 */
	public int[] scaleAndDetect(Bitmap bmp, int maxDim) {
		int points[] = null;
		if (bmp == null)
			return null;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (width <= 0 || height <= 0)
			return null;
		if (maxDim <= 0) maxDim = width;
		// Only the width is compared, so a 500x3000 bitmap with maxDim 800 is sent unscaled.
		if (width > maxDim) {
			int nw = maxDim;
			// The height keeps the aspect ratio: with maxDim 800, a 2000x1500 bitmap becomes
			// 800x600 and scale is 2.5, so a detected 100 maps back to 250.
			int nh = (int)Math.round(maxDim * (height / (double) width));
			double scale = width / (double)maxDim;
			try {
				// RGB_565 uses half the memory of ARGB_8888; drawBitmap then fills the smaller
				// bitmap with the whole source scaled down.
				Bitmap smaller = BitmapUtils.createBitmap(nw, nh, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(smaller);
				Rect src = new Rect(0, 0, width, height);
				Rect dst = new Rect(0, 0, nw, nh);
				c.drawBitmap(bmp, src, dst, null);
				int nps[] = detectPoints(smaller);
				if (nps != null) {
					double[] dpts = toDoubles(nps);
					for (int i=0; i<dpts.length; ++i)
						dpts[i] *= scale;
					points = toInts(dpts);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// fall back to the full-size bitmap
				points = detectPoints(bmp);
			}
		} else {
			points = detectPoints(bmp);
		}
		return points;
	}
	
	/**
	 * Reads indexes 1 to 4, which needs at least 5 fields; registerBitmap ensures 5.
	 */
	public String formatCoords() {
		return coordinates[1] + "," + coordinates[2] + "," + coordinates[3] + "," + coordinates[4];
	}
	
	/**
	 * Builds the modify request from faceId and the four coordinate fields that registerBitmap
	 * stored, reads back an image name as plain text, and downloads apiBase/img/name.jpg. Without
	 * a successful registerBitmap, formatCoords throws because coordinates is null.
	 */
	public Bitmap modifyImage() {
		String url = getApiBase() + "/modify.php?" + API_KEY;
		url = url + "&id=" + faceId;
		url = url + "&coords=" + formatCoords();
		url = url + "&facelift=" + 10;
		url = url + "&compression=" + 85;

		Log.d(LOG_TAG, "url = [" + url.replace(API_KEY, "key=***") + "]");
		String imgName = fetchString(url);
		
		Bitmap modified = fetchBitmap(getApiBase() + "/img/" + imgName + ".jpg");
		
		return modified;
	}
	
	/**
	 * Returns the modified bitmap or null; on either failure it sets ready, so the next
	 * getInstance call refreshes the host.
	 */
	public Bitmap modifyBitmap(Bitmap bmp) {
		if (registerBitmap(bmp)) {	
			Bitmap mod = modifyImage();
			if (mod != null) {
				return mod;
			} else {
				Log.d(LOG_TAG,"could not modify bitmap");
				ready = true;
				return null;
			}
		} else {
			ready = true;
			return null;
		}		
	}
};
