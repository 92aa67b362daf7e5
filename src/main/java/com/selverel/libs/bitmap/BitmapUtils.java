package com.selverel.libs.bitmap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

import org.apache.commons.io.IOUtils;

import com.selverel.geometry.MathUtils;
import com.selverel.libs.io.skip.SkippingInputStream;
import com.selverel.libs.media.ImageSaver;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

/**
 * Utility class for manipulating bitmaps.
 */
public class BitmapUtils {
	/**
	 * Default divisor to use when computing {@link #setPixelCountForSize(int, double)}.
	 */
	public static final int DEFAULT_DIVISOR = 64;
	
	/**
	 * The configured upper bound on the amount of pixels.
	 */
	private static int pixelCount = 0;
	
	static final String TAG = BitmapUtils.class.getSimpleName();
	
	static {
		/** default for a 1200^2 maximum image */
		setPixelCountForSize(12 * 100, DEFAULT_DIVISOR);
	}
	
	/**
	 * Set the pixel count to a constant value.
	 *
	 * @param pixelCount
	 * 		This must be greater than {@code 4}. It also cannot exceed the integer limit, since it's represented as an int.
	 */
	public static void setPixelCount(int pixelCount) {
		// A bound below 4 is rejected. setPixelCountForSize can reach this with a small memory
		// class or a large divisor.
		if (pixelCount < 4) {
			throw new IllegalArgumentException("pixelCount must be >= 4; given: " + pixelCount);
		}
		BitmapUtils.pixelCount = pixelCount;
	}
	
	/**
	 * Adjust {@link #pixelCount} to be some portion of a nxn image based on memory class.
	 *
	 * @param n
	 * 		The "diameter" of the n x n square to use when computing {@link #pixelCount}. Must be {@code >= 4}.
	 * @param divisor
	 * 		The denominator in fraction with denominator always {@code n*n}. The numerator will be {@code DeviceInfo.getMemoryClassMb()}, which is the quantity of pixels of an n x n square image we will use.
	 */
	public static void setPixelCountForSize(int n, double divisor) {
		if (n < 4) {
			throw new IllegalArgumentException("n must be >= 4; given: " + n);
		}
		int memMb = DeviceInfo.getMemoryClassMb();
		// With a 64 MB memory class, n = 1200 and divisor 64, the bound is 64 * 1200 * 1200 / 64 =
		// 1,440,000 pixels. The double arithmetic keeps the product from overflowing int before the
		// division.
		int sizeLimit = (int) ((double) memMb * n * n / divisor);
		BitmapUtils.setPixelCount(sizeLimit);
	}
	
	/**
	 * Returns the value of the constant pixel count bound.
	 */
	public static int getPixelCount() {
		return pixelCount;
	}
	
	/**
	 * Compute the number of pixels possible for an image on an android device.
	 * 
	 * For example, it may be wise to ensure a square image with even
	 * side length to avoid possible ALPHA_8 bitmap bugs that arise when width is
	 * not a multiple of 4. Ensuring a square image with even dimensions will
	 * satisfy this condition.
	 * 
	 * @param memorySizeFit
	 *            this is the memory budget that a pixel buffer must fit in, as
	 *            a fraction of the runtime memory class, such that for pixel
	 *            buffer of size n, it will be valid if
	 *            {@code n * pixelSize <= memorySizeFit * memSizeMb * 1024 * 1024}
	 *            , where n is the pixel count, and pixelSize is the amount of
	 *            bytes required per pixel.
	 * @param pixelType
	 *            used to compute the <code>pixelSize</code> term.
	 */
	public static int computeMaxPixels(double memorySizeFit, Bitmap.Config pixelType) {
		int maxMB = DeviceInfo.getMemoryClassMb();
		// The 1024 * 1024 / bytesPerPixel step is integer division. For a 64 MB class, a fit of
		// 0.25 and ARGB_8888, it gives 64 * 0.25 * 262,144 = 4,194,304 pixels.
		int maxPixels = (int) (maxMB * memorySizeFit * ((1024 * 1024) / getBytesPerPixel(pixelType)));
		return maxPixels;
	}
	
	/**
	 * Compute the valid square budget for ARGB_8888 pixel type using
	 * {@link #DEFAULT_DIVISOR}.
	 * 
	 * @param minSize
	 *            must be greater than or equal to 4.
	 */
	public static int computeSquareBudget(int minSize) {
		return computeSquareBudgetWithDivisor(minSize, DEFAULT_DIVISOR);
	}
	
	/**
	 * Compute the valid square budget for ARGB_8888 pixel type.
	 * 
	 * @param minSize
	 *            minimum size allowed by this application/context.
	 * @param divisor
	 *            the denominator such that budget = mb * minSize^2 / divisor
	 */
	public static int computeSquareBudgetWithDivisor(int minSize, double divisor) {
		if (minSize < 4) {
			throw new IllegalArgumentException("Size must be 4 or greater. Given: " + minSize);
		}
		
		final int sizeFactor = minSize * minSize;
		int maxMb = DeviceInfo.getMemoryClassMb();
		// Worked example: a 64 MB class, minSize 1200 and divisor 64 give 64 * 1,440,000 / 64 =
		// 1,440,000. The budget scales linearly with the memory class.
		int budget = (int) ((double) maxMb * sizeFactor / divisor);
		
		return budget;
	}
	
	/**
	 * Obtain number of bytes required to store one pixel of the given bitmap.
	 * 
	 * @param bmp
	 *            any valid bitmap instance, valid meaning not null.
	 * @return 1, 2 or 4, or -1 if the bitmap has no config.
	 */
	public static int getBytesPerPixel(Bitmap bmp) {
		return getBytesPerPixel(bmp.getConfig());
	}
	
	/**
	 * Obtain number of bytes required to store one pixel based on the pixel
	 * type enumeration.
	 * 
	 * @param config
	 *            any valid config, or null.
	 * @return Always 1, 2, or 4 unless the config is null. In the latter,
	 *         {@code -1} is returned (i.e. a degenerate case).
	 */
	public static int getBytesPerPixel(Bitmap.Config config) {
		if (config == null)
			return -1;
		switch (config) {
			case ALPHA_8:
				return 1;
			case RGB_565:
			case ARGB_4444:
				return 2;
			case ARGB_8888:
			default:
				return 4;
		}
	}
	
	/**
	 * Creates an uninitialized bitmap of the given config with given size.
	 * 
	 * If config is null, the default of android.graphics.Bitmap.Config is used,
	 * the default preset is ARGB_8888.
	 * 
	 * @param width
	 *            must be greater than 0.
	 * @param height
	 *            must be greater than 0.
	 * @return A valid uninitialized bitmap.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		if (config == null) {
			Log.w(TAG, "Bitmap config is null. Setting it to default ARGB_8888");
			config = Bitmap.Config.ARGB_8888;
		}
		if (width <= 0) {
			throw new IllegalArgumentException("width must be > 0: given " + width);
		}
		if (height <= 0) {
			throw new IllegalArgumentException("height must be > 0: given " + height);
		}
		
		Bitmap bmp = Bitmap.createBitmap(width, height, config);
		
		// Some platform versions return null instead of throwing when allocation fails, and that
		// case is surfaced as an OutOfMemoryError here.
		if (bmp == null)
			throw new OutOfMemoryError("Echoing silent out of memory error");
		return bmp;
	}
	
	/**
	 * Create a new bitmap of the same size and format (density). This method
	 * creates a new bitmap of the same pixel configuration as the passed in
	 * bitmap, but uninitialized.
	 */
	public static Bitmap copyBitmap(Bitmap bmp) {
		Bitmap.Config config = bmp.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		
		// createBitmap rejects zero sizes, so this throws for an empty source bitmap.
		Bitmap brother = BitmapUtils.createBitmap(bmp.getWidth(), bmp.getHeight(), config);
		brother.setDensity(bmp.getDensity());
		return brother;
	}
	
	/**
	 * Create a new ALPHA_8 bitmap of the given size, with the width rounded up
	 * to a multiple of 4.
	 */
	public static Bitmap createAlpha8Bitmap(int width, int height) {
		// if width isn't divisable by 4 then ALPHA_8 bitmaps get messed up
		int outOfBounds = width % 4;
		if (outOfBounds != 0) {
			// The width is rounded up to a multiple of 4. For example, 10 becomes 12 and 8 stays
			// 8. The height is untouched.
			width += 4 - outOfBounds;
		}
		// return the generated bitmap
		return BitmapUtils.createBitmap(width, height, Bitmap.Config.ALPHA_8);
	}
	
	/**
	 * Obtain the sample size scale factor used to decode a bitmap with
	 * {@link BitmapFactory#decodeStream}.
	 * <p>
	 * Must follow power of two rule.
	 * 
	 * @param path
	 *            any asset identifier. This method only reads the bitmap bounds
	 *            and therefore should be reasonably fast.
	 * @param pixelCount
	 *            the maximum number of pixels in total on the decoded image
	 *            such that the returned value is the magnitude of sample size.
	 *            If a negative number is given, that is interpreted as the
	 *            desired sample scale, which must be power of 2. If pixelCount
	 *            is {@code 0}, then the return value is a no-op and {@code 1}
	 *            is returned.
	 */
	public static int calculateSampleSize(String path, int pixelCount) {
		return calculateSampleSize(AssetResolver.fromPath(path), pixelCount);
	}
	
	/**
	 * @param ras
	 *            the bitmap input stream.
	 * @param pixelCount
	 *            the maximum number of pixels in total on the decoded image
	 *            such that the returned value is the magnitude of sample size.
	 *            If a negative number is given, that is interpreted as the
	 *            desired sample scale, which must be power of 2. If pixelCount
	 *            is {@code 0}, then the return value is a no-op and {@code 1}
	 *            is returned. If a positive number is given, the sample
	 *            size is set to enforce that
	 *            {@code bitmapWidth * bitmapHeight <= pixelCount}.
	 * @return the sample size, or {@code -1} if it could not be calculated.
	 */
	public static int calculateSampleSize(AssetResolver ras, int pixelCount) {
		if (ras == null) {
			Log.e(TAG, "ReopenableStream was null.");
			return -1;
		}
		
		int sampleSize = 1;
		if (pixelCount < 0) {
			// A negative pixelCount bypasses reading the bounds entirely. For example, -4 means
			// decode at a quarter of each side.
			sampleSize = -pixelCount;
			// enforce the magnitude of the sampleSize to be power of 2
			if (!MathUtils.isPowerOf(2, sampleSize)) {
				throw new IllegalArgumentException("Magnitude of negative pixel count must be power of two.");
			}
		} else {
			BitmapFactory.Options options = BitmapUtils.getBitmapOptions(ras);
			// readBitmapBounds swallows I/O errors, so an unreadable or undecodable source shows
			// up here only as non-positive bounds.
			boolean badBounds = options == null || options.outHeight <= 0 || options.outWidth <= 0;
			
			if (!badBounds) {
				if (pixelCount > 0) { // calculate sample size for constrinaed
										// total pixels
					while (true) {
						// Doubling sampleSize quarters the pixel count, and integer division
						// matches the rounding down of a subsampled decode. For 4000x3000 with a
						// bound of 1,440,000: size 1 gives 12M, size 2 gives 3M, size 4 gives 1000
						// * 750 = 750,000, so 4 is returned. The loop always ends, because once
						// sampleSize exceeds both sides the product is 0.
						int totalPixels = (options.outWidth / sampleSize) * (options.outHeight / sampleSize);
						
						if (totalPixels <= pixelCount) {
							break;
						}
						
						sampleSize *= 2;
					}
				}
				// else we will use default of 1, which is lossless decoding
			} else {
				Log.e(TAG, "Failed to calculate sample scale.");
				sampleSize = -1;
			}
		}
		return sampleSize;
	}
	
	/**
	 * Use first level cache or go to asset resolver while caching the result.
	 * 
	 * @param path
	 *            see {@link #decodeBitmap}
	 * @param pixelType
	 *            see {@link #decodeBitmap}
	 * @param isMutable
	 *            see {@link #decodeBitmap}
	 * @param pixelCount
	 *            see {@link #decodeBitmap}
	 * @throws IOException
	 */
	public static Bitmap loadBitmapWithCache(String path, Bitmap.Config pixelType, boolean isMutable, int pixelCount) throws IOException {
		Bitmap bmp = null;
		
		if (TextUtils.isEmpty(path)) {
			Log.w(TAG, "Bitmap path is null or empty");
			bmp = null;
		} else {
			boolean wantsMutable = isMutable;
			// Only the default pixelCount of -1 is cacheable, since any other bound yields a
			// differently sized bitmap for the same path.
			boolean usePixelCount = !(pixelCount == -1); // only cache default
															// pixelCount
			boolean isResource = path.startsWith("asset://");
			boolean useCache = !wantsMutable && isResource && !usePixelCount;
			
			if (!useCache) {
				bmp = decodeBitmap(AssetResolver.fromPath(path), pixelType, isMutable, pixelCount);
			} else {
				bmp = BitmapCache.getInstance().get(path);
				boolean isCached = bmp != null;
				if (!isCached) {
					bmp = decodeBitmap(AssetResolver.fromPath(path), pixelType, isMutable, pixelCount);
					
					// sanitize the bitmap if it is mutable so we can cache it
					boolean mustSanitize = bmp.isMutable();
					
					if (mustSanitize) {
						Bitmap.Config preset = pixelType;
						if (preset == null) {
							preset = bmp.getConfig();
						}
						if (preset == null) {
							preset = Bitmap.Config.ARGB_8888;
						}
						// Choosing the config falls back from the requested type to the decoded
						// one, and then to ARGB_8888, because copy needs a non-null config.
						bmp = bmp.copy(preset, false);
					}
					
					BitmapCache.getInstance().put(path, bmp);
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Decode a bitmap with optional pixel limit, config and mutability.
	 * 
	 * @param assetResolver
	 *            the resolver for pulling bytes out of the store.
	 * @param pixelType
	 *            the pixel configuration to use. If ALPHA_8, we instead decode
	 *            in ARGB_8888 and then draw an ALPHA_8 bitmap from that.
	 * @param isMutable
	 *            flag to ensure bitmap is mutable. If system API level < 11,
	 *            then we transcode to ensure mutable.
	 * @param pixelCount
	 *            the bound on the amount of pixels desired.
	 * @return the decoded bitmap, never null.
	 * @throws IOException
	 *             if bitmap fails to open or decode.
	 */
	public static Bitmap decodeBitmap(AssetResolver assetResolver, Bitmap.Config pixelType, boolean isMutable, int pixelCount) throws IOException {
		if (pixelCount > 0) {
			if (pixelCount <= 2) {
				throw new IllegalArgumentException("pixel count (" + pixelCount + ") is strange value expected negative or much larger");
			}
		}
		
		// mutable only available for sdk level 11 and above
		InputStream is = null;
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inSampleSize = calculateSampleSize(assetResolver, pixelCount);
		// ALPHA_8 is not requested from the decoder. The image is decoded as ARGB_8888 and drawn
		// into an ALPHA_8 bitmap further down.
		if (pixelType == Bitmap.Config.ALPHA_8) {
			ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			ops.inPreferredConfig = pixelType;
		}
		if (isMutable) {
			// Below API 11, inMutable does not exist, so mutability is obtained afterwards through
			// makeMutable.
			if (DeviceInfo.getSdkVersion() >= 11) {
				ops.inMutable = true;
			}
		}
		
		Bitmap bmpToDecode = null;
		
		try {
			int tries = 0;
			// The stream is reopened on every pass because a decode consumes it.
			while (true) {
				is = new SkippingInputStream(assetResolver.open());
				
				bmpToDecode = BitmapFactory.decodeStream(is, null, ops);
				
				is.close();
				
				if (bmpToDecode == null) {
					// A failed decode halves the sample size for the next attempt.
					ops.inSampleSize /= 2;
				}
				
				tries++;
				// At most two decode attempts are made, and a retry happens only if the halved
				// sample size is still above 1. A sample size of -1 from a failed bounds read
				// therefore gets no retry.
				if (!(bmpToDecode == null && ops.inSampleSize > 1 && tries < 2)) {
					break;
				}
			}
			
			if (bmpToDecode != null) {
				if (pixelType == Bitmap.Config.ALPHA_8) {
					Bitmap bmpAlpha8 = BitmapUtils.createBitmap(bmpToDecode.getWidth(), bmpToDecode.getHeight(), Bitmap.Config.ALPHA_8);
					Canvas c = new Canvas(bmpAlpha8);
					c.drawBitmap(bmpToDecode, 0, 0, null);
					if (bmpToDecode.getWidth() % 4 != 0) {
						Log.w(TAG, "Decoding ALPHA_8 bitmap with width that is not multiple " + "of 4. This may cause strange issue with hardware " + "accelerated devices.");
					}
					// The ARGB_8888 intermediate is recycled as soon as its pixels are drawn, so
					// only the ALPHA_8 result survives.
					bmpToDecode.recycle();
					bmpToDecode = bmpAlpha8;
				} else if (isMutable && DeviceInfo.getSdkVersion() < 11) {
					bmpToDecode = makeMutable(bmpToDecode);
				}
			}
		} catch (IOException e) {
			IOUtils.closeQuietly(is);
			e.printStackTrace();
			throw new IOException(e);
		} catch (OutOfMemoryError oome) {
			IOUtils.closeQuietly(is);
			oome.printStackTrace();
			// A fresh error is thrown with the same message after the stream is closed. The
			// original stack is printed only.
			throw new OutOfMemoryError(oome.getMessage());
		}
		
		if (bmpToDecode != null) {
			return bmpToDecode;
		} else {
			// A null decode after the retries becomes an IOException, so callers never receive
			// null from this method.
			throw new IOException("Bitmap failed to decode bitmap: " + assetResolver.getSource());
		}
	}
	
	/**
	 * Please refactor to {@link #decodeFile}.
	 * 
	 * @param file
	 *            the file to read the bitmap from.
	 * @param preferredConfig
	 *            the preferred pixel config, or null to use default.
	 * @param isMutable
	 *            whether bitmap should be mutable.
	 * @param pixelCount
	 *            pixel bound.
	 * @throws IOException
	 * @see {@link #decodeFile}
	 */
	@Deprecated
	public static Bitmap decodeBitmap(File file, Bitmap.Config preferredConfig, boolean isMutable, int pixelCount) throws IOException {
		return decodeBitmap(new AssetResolver.FileImageSource(file), preferredConfig, isMutable, pixelCount);
	}
	
	/**
	 * Decode a bitmap from a file.
	 * 
	 * @param file
	 *            the file to read the bitmap from.
	 * @param preferredConfig
	 *            the preferred pixel config, or null to use default.
	 * @param isMutable
	 *            whether bitmap should be mutable.
	 * @param pixelCount
	 *            pixel bound.
	 * @throws IOException
	 */
	public static Bitmap decodeFile(File file, Bitmap.Config preferredConfig, boolean isMutable, int pixelCount) throws IOException {
		return decodeBitmap(new AssetResolver.FileImageSource(file), preferredConfig, isMutable, pixelCount);
	}
	
	/**
	 * Obtain the options the bitmap was encoded with.
	 */
	public static BitmapFactory.Options getBitmapOptions(String bitmapPath) {
		return getBitmapOptions(AssetResolver.fromPath(bitmapPath));
	}
	
	/**
	 * Obtain the options the bitmap was encoded with.
	 */
	public static BitmapFactory.Options getBitmapOptions(File file) {
		return getBitmapOptions(AssetResolver.fromPath("file://" + file));
	}
	
	public static BitmapFactory.Options getBitmapOptions(AssetResolver assetResolver) {
		return readBitmapBounds(assetResolver, null);
	}
	
	/**
	 * shared logic for reading the bitmap bounds only. 
	 */
	public static BitmapFactory.Options readBitmapBounds(AssetResolver assetResolver, BitmapFactory.Options options) {
		InputStream is = null;
		if (options == null) {
			options = new BitmapFactory.Options();
		}
		
		// With inJustDecodeBounds set, no pixels are allocated and only the outWidth, outHeight
		// and mime fields are filled.
		options.inJustDecodeBounds = true;
		
		try {
			is = new SkippingInputStream(assetResolver.open());
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return options;
	}
	
	/**
	 * The bitmap you pass in will likely be recycled and no reference should be held to it after this method completes. This is because it will be replaced with a new bitmap instance.
	 *
	 * @param bmp
	 * 		source bitmap to convert beware of bitmap.recycle(). If you want to process a clone, you are happily allowed to clone with {@link #duplicateBitmap(Bitmap)} and pass the clone into this function.
	 * @return
	 * 		the valid mutable bitmap representation, or null on failure.
	 */
	public static Bitmap makeMutable(Bitmap bmp) {
		if (bmp == null)
			throw new NullPointerException("Image cannot be null");
		
		if (bmp.isMutable())
			return bmp;
		
		Bitmap mutableBmp = null;
		File tmpFile = null;
		try {
			// The pixels are parked in a memory-mapped temp file, so the old and new pixel buffers
			// never have to be on the heap at the same time.
			tmpFile = File.createTempFile("tmpmutable", null, AppKeys.getContext().getFilesDir());
			RandomAccessFile randomAccessFile = new RandomAccessFile(tmpFile, "rw");
			
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int rowBytes = bmp.getRowBytes();
			// The buffer size is rowBytes * height, which includes any row padding, so
			// copyPixelsToBuffer fits exactly.
			int size = rowBytes * height;
			Bitmap.Config config = bmp.getConfig();
			
			FileChannel fileChannel = randomAccessFile.getChannel();
			MappedByteBuffer buf = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
			
			bmp.copyPixelsToBuffer(buf);
			// The source is recycled before the new bitmap is allocated, which is the point of the
			// temp file. The caller's reference is dead after this call even if the call fails
			// later.
			bmp.recycle();
			bmp = null;
			System.gc();
			
			mutableBmp = BitmapUtils.createBitmap(width, height, config);
			// The mapped buffer's position was advanced by the copy, so it is reset before reading
			// back.
			buf.position(0);
			mutableBmp.copyPixelsFromBuffer(buf);
			
			fileChannel.close();
			randomAccessFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			mutableBmp = null;
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			mutableBmp = null;
		} finally {
			if (tmpFile != null) {
				// The temp file is removed on success and on failure alike.
				tmpFile.delete();
			}
		}
		
		if (mutableBmp == null) {
			Log.e(TAG, "Failed to convert to mutable image");
		}
		
		return mutableBmp;
	}
	
	/**
	 * Saves a bitmap to file in .png format with 100% quality.
	 * 
	 * @return true if bitmap was successfully saved to file.
	 */
	public static boolean saveBitmap(Bitmap bmp, File file) {
		return saveBitmap(bmp, file, Bitmap.CompressFormat.PNG, 100);
	}
	
	/**
	 * Saves a bitmap to a file.
	 * 
	 * @param bmp
	 *            ARGB_8888 or RGB_565 bitmap.
	 * @param file
	 *            the location for bitmap to be saved.
	 * @param format
	 *            probably either PNG or JPEG
	 * @param quality
	 *            0 to 100
	 * @return true if bitmap was successfully saved to file.
	 */
	public static boolean saveBitmap(Bitmap bmp, File file, Bitmap.CompressFormat format, int quality) {
		boolean success = false;
		
		if (bmp != null && file != null) {
			// Compressing to PNG or JPEG does not go through ALPHA_8 here, so that config is
			// refused outright.
			if (bmp.getConfig() == Bitmap.Config.ALPHA_8) {
				throw new RuntimeException("saveBitmap does not support ALPHA_8 config; use saveBitmapAlpha8 instead");
			}
			
			FileOutputStream fos = null;
			
			try {
				fos = new FileOutputStream(file);
				success = bmp.compress(format, quality, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
		
		return success;
	}
	
	/**
	 * Saves a bitmap image configured in Bitmap.Config.ALPHA_8 to a .dat file.
	 * 
	 * @return true if saving was successful.
	 */
	public static boolean saveBitmapAlpha8(Bitmap bmpAlpha8, File file) {
		boolean isSaveSuccessful = false;
		if (bmpAlpha8 != null && file != null) {
			if (bmpAlpha8.getConfig() == Bitmap.Config.ALPHA_8) {
				
				DataOutputStream dos = null;
				try {
					ByteBuffer buf = ByteBuffer.allocate(bmpAlpha8.getRowBytes() * bmpAlpha8.getHeight());
					bmpAlpha8.copyPixelsToBuffer(buf);
					buf.rewind();
					byte[] compressedBytes = Base64Codec.encode(buf.array());
					
					FileOutputStream fos = new FileOutputStream(file);
					dos = new DataOutputStream(fos);
					
					// File layout: width, height and payload length as big-endian ints, followed
					// by the Base64 bytes of the raw rowBytes * height pixel buffer.
					// loadBitmapAlpha8 reads in exactly this order.
					dos.writeInt(bmpAlpha8.getWidth());
					dos.writeInt(bmpAlpha8.getHeight());
					
					dos.writeInt(compressedBytes.length);
					dos.write(compressedBytes);
					
					dos.close();
					
					isSaveSuccessful = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
				} finally {
					IOUtils.closeQuietly(dos);
				}
				
			} else {
				throw new RuntimeException("Bitmap must be ALPHA_8 configuration");
			}
		}
		return isSaveSuccessful;
	}
	
	/**
	 * Loads bitmap image in Bitmap.Config.ALPHA_8 format.
	 */
	public static Bitmap loadBitmapAlpha8(File bmpFile) {
		Bitmap alpha8bmp = null;
		if (bmpFile != null) {
			DataInputStream dis = null;
			try {
				FileInputStream fis = new FileInputStream(bmpFile);
				dis = new DataInputStream(fis);
				int width = dis.readInt();
				int height = dis.readInt();
				int compressedBytesLen = dis.readInt();
				byte[] compressedBytes = new byte[compressedBytesLen];
				dis.read(compressedBytes);
				// The decoded buffer is expected to match width * height of an ALPHA_8 bitmap as
				// produced by saveBitmapAlpha8.
				ByteBuffer buf = ByteBuffer.wrap(Base64Codec.decode(compressedBytes));
				
				alpha8bmp = BitmapUtils.createBitmap(width, height, Bitmap.Config.ALPHA_8);
				alpha8bmp.copyPixelsFromBuffer(buf);
			} catch (IOException e) {
				e.printStackTrace();
				alpha8bmp = null;
			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
				alpha8bmp = null;
			} finally {
				IOUtils.closeQuietly(dis);
			}
		}
		
		return alpha8bmp;
	}
	
	/**
	 * Save a bitmap to file in the background with a 'human' picked file name.
	 * 
	 * @param fileName
	 *            - a readable unique file name
	 */
	public static void saveBitmapInBackground(final Activity context, final Bitmap bmp, final String fileName) {
		BitmapUtils.saveBitmapInBackground(context, bmp, fileName, null);
	}
	
	/**
	 * Save a bitmap to file in the background with a 'human' picked file name.
	 * 
	 * @param fileName
	 *            - a readable unique file name
	 */
	public static void saveBitmapInBackground(final Activity context, final Bitmap bmp, String fileName, ImageSaver.SaveCallback callback) {
		BitmapUtils.saveBitmapInBackground(context, bmp, fileName, callback, "ImageStudio");
	}
	
	/**
	 * Save a bitmap to file in the background in folder with a 'human' picked file name.
	 * 
	 * You can specify the folder to save it in from within the image name itself. I.e. {@code @pictures/image.jpg} to save to {@code pictures/image.jpg}. Will always use image.jpg for the name in this case, overriding any passed in file name and save folder.
	 * 
	 * @param fileName
	 *            - a readable unique file name (or @ syntax: {@code @pictures/image.jpg})
	 */
	public static void saveBitmapInBackground(final Activity context, final Bitmap bmp, String fileName, ImageSaver.SaveCallback callback, String saveFolder) {
		ImageSaver task = new ImageSaver();
		task.context = context;
		task.bitmap = bmp;
		
		// For "@pictures/a/b.jpg", the folder becomes "pictures" and the name becomes "a/b.jpg".
		// The block below then turns these into folder "pictures/a" and name "b.jpg". A leading
		// "@" with no slash makes indexOf return -1 and substring throw.
		if (fileName.startsWith("@")) {
			fileName = fileName.substring(1);
			saveFolder = fileName.substring(0, fileName.indexOf("/"));
			fileName = fileName.substring(fileName.indexOf("/") + 1);
		}
		
		if (fileName.indexOf("/") >= 0) {
			int indexOfLastSlash = fileName.lastIndexOf("/");
			int indexOfFirstSlash = fileName.indexOf("/");
			
			String subfolder = fileName.substring(0, indexOfLastSlash);
			String fullSubdir = "";
			// For a name like "/x/y.jpg", the leading slash is kept in the subfolder, so no extra
			// separator is inserted and the folder becomes saveFolder + "/x".
			if (indexOfFirstSlash > 0) {
				fullSubdir = saveFolder + "/" + subfolder;
			} else {
				fullSubdir = saveFolder + subfolder;
			}
			saveFolder = fullSubdir;
			fileName = fileName.substring(indexOfLastSlash + 1);
		}
		
		task.fileName = fileName;
		task.folderName = saveFolder;
		task.callback = callback;
		
		boolean onUiThread = ThreadUtils.isOnUiThread();
		if (!onUiThread) {
			// The thread check comes after the task is configured, but before it is executed, so
			// nothing starts off the UI thread.
			throw new RuntimeException("Must be called from UI thread");
		}
		
		task.execute();
	}
	
	/**
	 * Load a bitmap
	 */
	public static Bitmap loadBitmap(String imgPath) {
		boolean isMutable = false;
		return loadBitmap(imgPath, null, isMutable, -1);
	}
	
	/**
	 * Load a bitmap
	 */
	public static Bitmap loadBitmap(String imgPath, Bitmap.Config pixelType) {
		boolean isMutable = false;
		return loadBitmap(imgPath, pixelType, isMutable, -1);
	}
	
	/**
	 * Load a bitmap
	 */
	public static Bitmap loadBitmap(String imgPath, Bitmap.Config pixelType, boolean isMutable) {
		return loadBitmap(imgPath, pixelType, isMutable, -1);
	}
	
	/**
	 * Load a bitmap
	 */
	public static Bitmap loadBitmap(String imgPath, Bitmap.Config pixelType, boolean isMutable, int pixelCount) {
		Bitmap bmp = null;
		
		try {
			bmp = loadBitmapWithCache(imgPath, pixelType, isMutable, pixelCount);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new RuntimeException("Could not load " + imgPath, ioe);
		}
		
		return bmp;
	}
	
	/**
	 * Crop the provided bitmap with the given rectangle
	 */
	public static Bitmap cropBitmap(Rect bounds, Bitmap image) {
		return cropBitmap(bounds, image, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Crop the provided bitmap with given crop rectangle
	 */
	public static Bitmap cropBitmap(Rect bounds, Bitmap image, Bitmap.Config config) {
		Bitmap cropped = createBitmap(bounds.width(), bounds.height(), config);
		Canvas c = new Canvas(cropped);
		// Drawing at the negated top-left corner shifts the crop region to the origin. Anything
		// outside the bounds is clipped by the smaller canvas.
		c.drawBitmap(image, -bounds.left, -bounds.top, null);
		return cropped;
	}
	
	/**
	 * Make a bitmap mutable in the ARGB_8888 configuration. If a conversion is
	 * needed, the passed in bitmap is recycled.
	 */
	public static Bitmap ensureMutableArgb(Bitmap bmp) {
		if (bmp == null) {
			throw new NullPointerException("trying to make a null bmp mutable");
		}
		boolean isArgb8888 = bmp.getConfig() == Bitmap.Config.ARGB_8888;
		// Below API 12, a bitmap reporting no alpha is also converted, so the result always
		// carries an alpha channel.
		boolean hasValidTransparency = DeviceInfo.getSdkVersion() >= 12 || bmp.hasAlpha();
		if (!bmp.isMutable() || !isArgb8888 || !hasValidTransparency) {
			Bitmap tmp = convertBitmap(bmp, Bitmap.Config.ARGB_8888);
			// The original is recycled only when a converted copy replaces it. Otherwise the same
			// instance is returned.
			bmp.recycle();
			bmp = tmp;
		}
		
		return bmp;
	}
	
	/**
	 * Duplicate a bitmap, keeping its configuration.
	 * 
	 * @param bmp
	 * 		the bitmap whose contents are to be duplicated.
	 */
	public static Bitmap duplicateBitmap(Bitmap bmp) {
		return convertBitmap(bmp, bmp.getConfig());
	}
	
	/**
	 * Convert a bitmap to a new configuration.
	 * 
	 * @param original
	 *            the bitmap to be converted.
	 * @param output
	 *            optional, in case the caller just wants a clone without
	 *            intending to change the config this means they want to keep
	 *            the same config scheme. If none is given, choose one based on
	 *            {@code original.hasAlpha()} flag; in case of positive alpha,
	 *            will use {@code ARGB_8888}, else {@code RGB_565}.
	 */
	public static Bitmap convertBitmap(Bitmap original, Bitmap.Config output) {
		Bitmap convertedBitmap = null;
		
		if (output == null) {
			output = original.getConfig();
		}
		
		if (output == null) {
			// This is reached only when both the requested and the original config are null.
			output = original.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		}
		
		convertedBitmap = BitmapUtils.createBitmap(original.getWidth(), original.getHeight(), output);
		Canvas c = new Canvas(convertedBitmap);
		Paint p = new Paint();
		// SRC mode copies every source pixel, including its alpha, instead of blending over the
		// blank target. This keeps transparency intact.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		c.drawBitmap(original, 0, 0, p);
		
		return convertedBitmap;
	}
	
	/**
	 * Scale the bitmap without anti aliasing.
	 * 
	 * @param src
	 *            the bitmap to scale
	 * @param outputConfig
	 *            if null, ARGB_8888 is used.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int newWidth, int newHeight, Bitmap.Config outputConfig) {
		return scaleBitmap(src, newWidth, newHeight, outputConfig, false);
	}
	
	/**
	 * Scale the bitmap to given dimensions.
	 * 
	 * @param src
	 *            the bitmap to scale
	 * @param outputConfig
	 *            if null, ARGB_8888 is used.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int newWidth, int newHeight, Bitmap.Config outputConfig, boolean isAntiAliased) {
		Bitmap scaledBitmap = BitmapUtils.createBitmap(newWidth, newHeight, outputConfig);
		
		Canvas c = new Canvas(scaledBitmap);
		if (isAntiAliased) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			
			c.drawBitmap(src, null, new Rect(0, 0, newWidth, newHeight), p);
		} else {
			c.drawBitmap(src, null, new Rect(0, 0, newWidth, newHeight), null);
		}
		
		return scaledBitmap;
	}
	
	/**
	 * Draw a bitmap into another bitmap, scaling the source to the size of the destination.
	 */
	public static Bitmap drawScaledInto(Bitmap src, Bitmap dst) {
		Canvas c = new Canvas(dst);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		c.drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), p);
		return dst;
	}
	
	/**
	 * Create a bitmap with given dimensions and configuration showing a randomly colored circle and square.
	 * 
	 * @return the bitmap, or null if it could not be allocated.
	 */
	public static Bitmap createTestBitmap(int width, int height, Bitmap.Config config) {
		Bitmap testImg;
		try {
			testImg = createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			testImg = null;
		}
		
		if (testImg != null) {
			Canvas canvas = new Canvas(testImg);
			Paint drawPaint = new Paint();
			drawPaint.setStyle(Paint.Style.FILL);
			drawPaint.setAntiAlias(true);
			Random rnd = new Random();
			
			// randomly fill circle
			int red = rnd.nextInt(256);
			int green = rnd.nextInt(256);
			int blue = rnd.nextInt(256);
			drawPaint.setARGB(255, red, green, blue);
			int x = width / 2;
			int y = height / 2;
			// The radius is 40% of the shorter side, so the circle fits inside the bitmap whatever
			// the aspect ratio.
			float radius = 0.4f * Math.min(width, height);
			canvas.drawCircle(x, y, radius, drawPaint);
			
			// randomly fill square
			red = rnd.nextInt(256);
			green = rnd.nextInt(256);
			blue = rnd.nextInt(256);
			drawPaint.setARGB(255, red, green, blue); // opaque randomly filled square
			// Integer division makes the square start at a quarter of each side, covering the
			// middle half.
			float left = width / 4;
			float top = height / 4;
			canvas.drawRect(left, top, left + (width / 2), top + (height / 2), drawPaint);
		}
		
		return testImg;
	}
	
	/**
	 * Create a test bitmap of 100^2 and all setting defaults.
	 */
	public static Bitmap createTestBitmap() {
		return createTestBitmap(100, 100, Bitmap.Config.ARGB_8888);
	}
	
}
