package com.selverel.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.List;
import java.util.TimerTask;

/**
 * A basic Camera preview class
 */
class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";
	public boolean started = false;
	public boolean previewRunning = false;
	public Camera camera;
	SurfaceHolder holder;
    public Bitmap snapshot;
    public Bitmap bitmap;
    
    int previewWidth, previewHeight;
    int orientation = 0;
    int flags = 0;
    
    public boolean active = false;
    
    /**
     * Receives state changes of the preview.
     */
    public static interface PreviewStateListener {
    	void onReady();
    	void onError();
    	void onStopped();
    }
    
    public static interface FrameListener {
    	void onFrame(byte[] imageData, int width, int height);
    }
    
    Size optimalSize = null;
    boolean sizeComputed = false; 
    
    int divisor = 1;
    
    /*
     * Each time a preview frame is available the preview callback is fired,
     * it will send the frame to the listener
     */
    public FrameListener frameListener = null;
    
    public PreviewStateListener stateListener = null;
    
    public int cameraId = -1;
    
    /**
     * Constructor for camera view.
     * 
     * @param context
     */
    CameraPreview(Context context, int cameraIndex) {
        super(context);

        cameraId = cameraIndex;
        holder = getHolder();
        holder.addCallback(this);
        
        // deprecated setting, but required on Android versions prior to 3.0
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        openCamera();
    }
    
    public class PreviewRunnable implements Runnable {
    	CameraPreview preview;
    	@Override
    	public void run() {
    		if (preview.stateListener != null) {
    			preview.stateListener.onReady();
    		}
    	}
    }
    
    public class PreviewTimerTask extends TimerTask {
    	public CameraPreview preview;
    	
    	@Override
    	public void run() {
    		PreviewRunnable previewRunnable = new PreviewRunnable();
    		previewRunnable.preview = preview;
	    	((Activity)preview.getContext()).runOnUiThread(previewRunnable);
    	}
    }
    
    public Bitmap consumeSnapshot() {
    	Bitmap result = bitmap;
    	bitmap = null;
    	return result;
    }
    
    public void capturePicture() {
		camera.takePicture(null, null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(
					    byte[] imageData, android.hardware.Camera camera) {
				// the captured image is not used
			}
		});
    }	
    	
    
    /*
     * Opens the camera if it is not open yet (front camera when there are
     * several) and computes the layout size if not done yet.
     */
    public void openCamera() {
        // The camera and the computed size are each set up at most once, so this is called again
        // from surfaceCreated without reopening an open camera.
        if (camera == null) {
	    		int numberOfCameras = DeviceInfo.getCameraCount();
	    		
	    		if (numberOfCameras == 0) throw new RuntimeException("there are no cameras");
	    		        	
	        	// A negative id means no camera was requested: index 1 is taken when there are two
	        	// or more cameras, else index 0. A non-negative id passed to the constructor is
	        	// used as given.
	        	if (cameraId < 0) {
		        	if (numberOfCameras >= 2) {    	
		    	        cameraId = 1;
		        	}	
		        	else {
		        		cameraId = 0;
		        	} 
	        	}
	        		        		        	
		        camera = Camera.open(cameraId);
		        // Orientation is applied only when the camera is newly opened, so a later rotation
		        // does not change it until the camera is reopened.
		        setCameraOrientation();
        }
        
        if (!sizeComputed) {
        	updateLayoutSize();
        }    	
    }

    
    
    /*
     * Rotations of 90 and 270 degrees count as inverted, except on large
     * screens, which are never inverted.
     */
    boolean isDisplayInverted() {
    	boolean isInverted = false; 
        WindowManager windowService = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowService.getDefaultDisplay();
    	// Screens with a diagonal over 21 cm are never treated as inverted, matching the separate
    	// large-screen branch in setCameraOrientation.
    	if (DeviceInfo.getScreenDiagonalCm() > 21.0) {
    		return false;
    	}
    	else {
	    	if (display.getRotation() == Surface.ROTATION_0) {
				isInverted = false;
	    	}
	    	else if (display.getRotation() == Surface.ROTATION_90) {
	    		// assume inverted
	    		isInverted = true;
	    	}
	    	else if (display.getRotation() == Surface.ROTATION_180) {
	    		isInverted = false;
	    	}
	    	else if (display.getRotation() == Surface.ROTATION_270) {
	    		// assume inverted
	    		isInverted = true;
	    	}
    	}
    	return isInverted;
    }    
    
    public void setCameraOrientation() {
        WindowManager windowService = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowService.getDefaultDisplay();
    	Log.d(TAG, "screen orientation = " + display.getOrientation());


    	// On large screens only ROTATION_270 changes the display orientation; every other rotation
    	// keeps the camera default.
    	if (DeviceInfo.getScreenDiagonalCm() > 21.0) {
	    	if (display.getRotation() == Surface.ROTATION_270) {
	    		camera.setDisplayOrientation(90);
	    	}
    	}
    	else {
	    	if (display.getRotation() == Surface.ROTATION_0) {
	    		camera.setDisplayOrientation(90);
	    	}
	    	else if (display.getRotation() == Surface.ROTATION_90) {
	    	}
	    	else if (display.getRotation() == Surface.ROTATION_180) {
	    	}
	    	else if (display.getRotation() == Surface.ROTATION_270) {
	    		camera.setDisplayOrientation(180);
	    	}
    	}
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If either step fails the camera is released and cleared, so surfaceChanged returns early
        // on its null check and no preview starts.
        try { 
        	openCamera();
        	camera.setPreviewDisplay(holder);
        } catch (Exception exception){
            if (camera != null) camera.release();
            camera = null;
            Log.d(TAG, Log.getStackTraceString(exception));
            DialogUtils.showToast("???");
        }
    }

    public void release() {
        stopPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

	
    /**
     * Chooses the supported preview size with the largest height to width ratio.
     *
     * @return the chosen size, or null if there are no sizes
     */    
    private Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
        // With w or h at zero the target ratio stays -1, which only the unused passes read;
        // updateLayoutSize always passes 0, 0.
        double targetRatio = -1;
        if (w > 0 && h > 0)
        	targetRatio = (double) w / h;
		
		Log.i("Camera Preview", "starting getOptimalPreviewSize");        

        for (Size size : sizes) {
        	Log.i("Camera Preview", "sizes dump:" + size.width + ", " + size.height);
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Closest height to the requested one; the result is not used
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            int targetHeight = h;
            
            if (Math.abs(size.height - targetHeight) < minDiff ) {
            	minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Closest aspect ratio; the result is not used
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs((double)size.height/size.width - targetRatio) < minDiff) {
                    minDiff = Math.abs((double)size.height/size.width - targetRatio);
                }
            }
        }

        if (optimalSize == null) {
            // Double.MIN_VALUE is the smallest positive double, so any real size beats it; the
            // first size with the largest height/width wins ties. Example: 640x480 (0.75) beats
            // 1280x720 (0.5625). An empty list returns null.
            double maxRatio = Double.MIN_VALUE;
            for (Size size : sizes) {
                double ratio = (double)size.height/size.width;
                if (ratio > maxRatio) {
                	maxRatio = ratio;
                	optimalSize = size;
                }
            }
        }        
        
        return optimalSize;
    }     
       
    /**
     * Compute the appropriate size of the preview layout from the chosen
     * preview size and the screen width, and apply it to the layout params
     * if it differs. Sets sizeComputed.
     * 
     * @return true if a preview size was found, false if there is no camera
     * or no preview size.
     */
    public boolean updateLayoutSize() {        
    	boolean succeeded = false; 

        if (camera != null) {
	    	Parameters parameters = camera.getParameters();
	    	List<Size> prevSizes = parameters.getSupportedPreviewSizes();
	    	
    		optimalSize = chooseOptimalSize(prevSizes, 0, 0);
    	  		
	    	if (optimalSize == null) {
	    		DialogUtils.showToast("Could not get optimal size for camera");
	    	}
	    	else {
	    		
	    		Log.i(TAG, "optimal size: " + optimalSize.width + ", " + optimalSize.height);
	    		succeeded = true;
		    
	    		int screenWidth = DeviceInfo.getScreenWidthPx();
	    		
	    		// Scale factor mapping preview pixels to screen pixels. Example: a 1280x720
	    		// preview on a 1080 px wide screen gives 720/1080 ≈ 0.667, so a non-inverted
	    		// layout is 1080x1920.
	    		float cure = (float)optimalSize.height/screenWidth;
		    
	    		ViewGroup.LayoutParams params = getLayoutParams();
	
	    		int widthTemp = optimalSize.width;
	    		int heightTemp = optimalSize.height;
	    		// When not inverted the preview is shown rotated, so its width and height are
	    		// swapped before scaling.
	    		if (!isDisplayInverted()) {
	    			widthTemp = Math.round(optimalSize.height/cure);
	    			heightTemp = Math.round(optimalSize.width/cure);
	    		}
	    		else {
	    			widthTemp = Math.round(optimalSize.width/cure);
	    			heightTemp = Math.round(optimalSize.height/cure);
	    		}
	    	
	    		previewWidth = widthTemp;
	    		previewHeight = heightTemp;
	    		sizeComputed = true;
	    		
	    		if (params != null) {
		    		// Layout params are changed only when both width and height differ from the
		    		// current ones; a change in just one dimension leaves them as they are.
		    		if (widthTemp != params.width && heightTemp != params.height) {
		    			sizeComputed = true;
		    			params.width = widthTemp;
		    			params.height = heightTemp;
		    			
		    			getParent().requestLayout();
		    			((View)getParent()).forceLayout();
		    		}	    			
	    		}
	    	        
		        Log.d(TAG, "Computed size = " + previewWidth + ", " + previewHeight);
	    	}   
        }

    	return succeeded;
    }
    

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) return;
        
    	// Sizing must succeed before parameters are set, since optimalSize is read right away; the
    	// started check stops a running preview before its parameters change.
    	if (sizeComputed || updateLayoutSize()) {     
	        if (started) {
	        	camera.stopPreview();
	        	started = false;
	        }
	        
	        Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			parameters.setJpegQuality(100);
	
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Order sets priority: the first supported flash mode in this list is used, and if
			// none is supported the flash mode stays unchanged.
			String[] modeStrings = new String[] {
					Parameters.FLASH_MODE_ON,
					Parameters.FLASH_MODE_AUTO
				};
			if (flashModes != null) {
				for (String flash : modeStrings) {
					if (flashModes.contains(flash)) {
						Log.d(TAG, "flash mode = " + flash);
						parameters.setFlashMode(flash);
						break;
					}
				}
			}
			
			// TODO: select from all available focus modes
			modeStrings = new String[] {
					Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
					Parameters.FOCUS_MODE_EDOF,
					Parameters.FOCUS_MODE_INFINITY,
				};
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null) {
				for (String focus : modeStrings) {
					if (focusModes.contains(focus)) {
						Log.d("CV", "focus mode = " + focus);
						parameters.setFocusMode(focus);
						break;
					}
				}
			}
			
			// Parameters must be applied before startPreview so the preview runs at optimalSize.
			camera.setParameters(parameters);
	
	        if (!started) {
	        	startPreview();
	        	started = true;
	        }
    	}
    }

    
    /**
     * Create a buffer for frame data using the preview parameters
     * 
     * @return an empty correctly sized buffer for filling with video data
     */
    public byte[] createPreviewBuffer() {
    	byte[] result;
    	if (camera == null) {
    		result = null;
    	}
    	else {
			// Get a new buffer of the appropriate size
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size previewSize = parameters.getPreviewSize();
			int format = parameters.getPreviewFormat();
			int bitsPerPixel = ImageFormat.getBitsPerPixel(format);
			// two bytes per pixel
			result = new byte[previewSize.width * previewSize.height * 2];
			Log.i(TAG, "new buffer created bits = " + bitsPerPixel + " for format " + format);
    	}
		return result;
    }
    
    
    public void startPreview() {
    	if (camera != null) {
    		if (frameListener != null) {
		        // Clearing the callback first drops any buffers still queued from an earlier
		        // preview before this one is registered.
		        camera.setPreviewCallbackWithBuffer(null);
		        camera.setPreviewCallbackWithBuffer(this);
		        
		        // hand one buffer to the camera for frame data
		        camera.addCallbackBuffer(createPreviewBuffer());
    		}
	        camera.startPreview();
	        
	        previewRunning = true;
    	}
    }

    
    public void stopPreview() {
        if (camera != null) {
        	started = false;
            // stopPreview also releases and nulls the camera, so after it openCamera must run
            // again before another preview; release() and surfaceDestroyed both go through here.
            camera.setPreviewCallbackWithBuffer(null);

	        camera.stopPreview();
	        camera.setPreviewCallback(null);
	        camera.release();
	        camera = null;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
	public void onPreviewFrame(byte[] data, Camera camera) {  
    	// The buffer is returned to the camera even without a listener, so frames keep arriving;
    	// only one buffer is queued, so a slow listener delays the next frame.
    	if (frameListener != null) {
	    	Camera.Size previewSize = camera.getParameters().getPreviewSize();
	    	frameListener.onFrame(data, previewSize.width, previewSize.height);
    	}
    	
    	// return the buffer to the camera for reuse
    	this.camera.addCallbackBuffer(data);
    }
}
