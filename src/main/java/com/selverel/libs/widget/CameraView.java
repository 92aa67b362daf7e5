package com.selverel.libs.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selverel.libs.graphics.BackgroundDrawable;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.List;


/**
 * Hosts a CameraPreview together with the controls inflated from mf_widget_camera. The camera
 * opens one second after startCamera and is released when the view is hidden or an onPause signal
 * arrives.
 */
public class CameraView extends RelativeLayout implements SignalManager.SignalListener,
        CameraPreview.PreviewStateListener, CameraPreview.FrameListener {

    /**
     * Handles the callbacks of camera events
     */
    public interface CameraViewListener {

        /**
         * Alerts that android camera is ready to capture
         *
         * @param view the capturing camera view instance
         */
        void onReady(CameraView view);

        /**
         * Alerts that pictures captured successfully
         *
         * @param view     the capturing camera view instance
         * @param capturedBitmap the captured bitmap
         */
        void onCaptured(CameraView view, Bitmap capturedBitmap);

        /**
         * Alerts that android preview is stopped and camera released
         *
         * @param view the capturing camera view instance
         */
        void onStopped(CameraView view);

        /**
         * Alerts that there is error in capture process, e.g. camera error.
         */
        void onError(CameraView view);

        /**
         * if realtime preview frame forwarding is enabled, it will callback when each frame available
         *
         * @param array     image data of the frame
         */
        void onFrame(CameraView cameraView, byte[] array, int imgWidth, int imgHeight);

        /**
         * Called when user click on the close button to preview but not take a picture
         *
         * @param view the capturing camera view instance
         */
        void onClose(CameraView view);
    }

    /**
     * Current activity
     */
    public Activity activity;
    /**
     * Instance of {@link CameraPreview CameraPreview}
     */
    public CameraPreview preview = null;
    /**
     * Current camera ID
     */
    int cameraId = -1;
    /**
     * has the content view attached to window
     */
    boolean attached = false;
    /**
     * is close button shown
     */
    boolean closeButtonShown = true;
    /**
     * is switch button shown
     */
    boolean switchButtonShown = true;
    /** Whether the camera preview is currently collapsed */
    boolean collapsed = false;
    /**
     * is camera switchable
     */
    boolean switchable = false;
    /**
     * is camera hardware is ready for capture
     */
    boolean ready = false;
    /**
     * {@link com.selverel.libs.widget.CameraView.CameraViewListener
     * CameraViewListener}
     */
    CameraViewListener listener = null;
    /**
     * whether to forward camera frame
     */
    boolean forwardPreview = false;
    /**
     * is CameraView shown after last visibility changed
     */
    boolean lastShown = false;
    /**
     * Current preview width of the camera
     */
    int previewWidth = -1;
    /**
     * Current preview height of the camera
     */
    int previewHeight = -1;
    /**
     * Screen width of device in pixels
     */
    int screenWidth;
    /**
     * Screen height of device in pixels
     */
    int screenHeight;
    /**
     * Instance of {@link Handler}
     */
    Handler handler;
    /** Open task for the camera */
    Runnable openTask;

    static final String TAG = CameraView.class.getSimpleName();

    /**
     * Default constructor
     *
     * @param context The current activity
     */
    @TargetApi(9)
    public CameraView(Context context) {
        super(context);

        activity = (Activity) context;
        handler = new Handler();

        if (activity instanceof Activity) {
            Log.v(TAG, "same class");
        } else {
            Log.e(TAG, "Context is not an activity class");
        }

        setBackgroundColor(0xff000000);
        screenWidth = DeviceInfo.getScreenWidthPx();
        screenHeight = DeviceInfo.getScreenHeightPx();
        // getNumberOfCameras needs API 9. The short-circuit keeps it from running on older
        // devices.
        switchable = (DeviceInfo.getSdkVersion() < 9 || Camera.getNumberOfCameras() < 2) ? false : true;

        // defaultCameraId reads switchable, so switchable must be set first.
        cameraId = defaultCameraId();
    }

    /**
     * Implementation of CameraPreview.PreviewStateListener#onReady()
     */
    @Override
    public void onReady() {
        Log.d(TAG, "CameraView capture() is not implemented...");
    }


    /**
     * Set camera view listener
     *
     * @param listener        instance of {@link CameraViewListener}
     * @param forwardlisteber forward preview frame or not
     */
    public void setListener(CameraViewListener listener, boolean forwardlisteber) {
        this.listener = listener;
        // forwardPreview is read only when the camera opens, so a change applies from the next
        // open.
        this.forwardPreview = forwardlisteber;
    }

    /**
     * mark layout as collapsed (size 1x1)
     */
    public void collapse() {
        // Takes effect on the next measure pass. No layout is requested here.
        collapsed = true;
    }


    /**
     * Show the view containing the "Close" button
     */
    public void showCloseButton() {
        closeButtonShown = true;

        // The button exists only after openCamera has inflated the layout. Before that, this only
        // records the flag.
        ImageButton closeBut = (ImageButton) findViewById(R.id.close_cam);

        if (closeBut != null) {
            // Visibility is restored here, undoing hideCloseButton.
            closeBut.setVisibility(View.VISIBLE);
            closeBut.setBackgroundDrawable(new BackgroundDrawable());
            closeBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClose(CameraView.this);
                    }
                }
            });

            closeBut.invalidate();
        }
    }

    public void showSwitchButton() {

        switchButtonShown = true;
        ImageButton switchBut = (ImageButton) findViewById(R.id.switch_cam);
        // The button is shown only when switching is possible. The flag still records the request
        // for updateSwitchButton.
        if (switchBut != null && switchable) {
            switchBut.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Hide the view containing the "Close" button
     */
    public void hideCloseButton() {
        closeButtonShown = false;
        ImageButton closeBut = (ImageButton) findViewById(R.id.close_cam);
        if (closeBut != null) {
            closeBut.setVisibility(View.GONE);
        }
    }

    public void hideSwitchButton() {
        switchButtonShown = false;
        ImageButton switchBut = (ImageButton) findViewById(R.id.switch_cam);
        if (switchBut != null) {
            switchBut.setVisibility(View.GONE);
        }
    }

    /**
     * Switching is enabled only when requested and the device has API 9 or later and at least two
     * cameras. Returns the resulting state.
     */
    @TargetApi(9)
    public boolean updateSwitchButton(boolean switchable) {
        if (!switchable) {
            this.switchable = false;
        } else {
            this.switchable = (DeviceInfo.getSdkVersion() < 9 || Camera.getNumberOfCameras() < 2) ? false : true;

        }
        this.switchable = this.switchable ? switchable : false;

        ImageButton switchBut = (ImageButton) findViewById(R.id.switch_cam);
        if (switchBut != null) {
            if (!switchButtonShown) {
                switchBut.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Beside the close button, the switch button sits top right. Without it, the
                // button goes bottom right, raised by 35% of screen height: 672 px on a 1920 px
                // screen.
                if (closeButtonShown) {
                    lp.setMargins(20, 0, 20, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    lp.setMargins(20, 0, 20, (int) (screenHeight * 0.35));
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                switchBut.setBackgroundDrawable(new BackgroundDrawable());
                switchBut.setLayoutParams(lp);
                if (this.switchable) {
                    switchBut.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchCamera();
                        }
                    });
                    switchBut.setVisibility(View.VISIBLE);
                } else {
                    switchBut.setVisibility(View.GONE);
                }
            }
        }
        return this.switchable;
    }

    /**
     * Called when camera view revisible
     *
     * @param view   the widget instance
     * @param visibility the current visibility of the widget
     */
    @Override
    public void onVisibilityChanged(View view, int visibility) {
        // isShown also reflects ancestors. Only a change from the last seen state acts, so
        // repeated calls with the same state do nothing.
        if (isShown() != lastShown) {
            lastShown = isShown();

            if (lastShown) {
                // An existing preview is kept when the view becomes visible again.
                if (preview == null) {
                    releaseCamera();
                    startCamera();
                }
            } else {
                releaseCamera();
            }
        }
    }


    /**
     * Called when the view is attached to window manager.
     */
    @Override
    protected void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow");

        if (!attached) {
            attached = true;
        }
    }

    /**
     * Start the asynchronous task opening of the camera with a delay.
     */
    public void startCamera() {
        if (!DeviceInfo.hasAnyCamera()) {
            throw new RuntimeException("There is no camera supported on this device");
        }

        // A single Runnable is reused so that releaseCamera can cancel a pending open with
        // removeCallbacks.
        if (openTask == null) {
            openTask = new Runnable() {
                public void run() {
                    try {
                        openCamera();
                    } catch (RuntimeException e) {
                        if (listener != null) {
                            e.printStackTrace();
                            listener.onError(CameraView.this);
                        }
                    }
                }
            };
        }

        // With no preview, releaseCamera only cancels a pending open. Repeated calls therefore
        // restart the one second delay instead of opening twice.
        if (preview == null) {
            releaseCamera();
            handler.postDelayed(openTask, 1000);
        }
    }

    /**
     * get the camera id currently using
     * @return the id of the camera it using
     */
    public int getCameraNumber() {
        return cameraId;
    }

    /**
     * Create the camera preview and inflate the 'mf_widget_camera' layout
     */
    @SuppressLint("NewApi")
	private void openCamera() {
        if (preview == null) {
            // A negative id falls back to the default camera.
            if (cameraId < 0) {
                cameraId = defaultCameraId();
            }

            preview = new CameraPreview(activity, cameraId);
            preview.stateListener = this;

            if (forwardPreview) {
                preview.frameListener = this;
            }

            LayoutParams camParams = 
            		preview.sizeComputed ? 
            				new LayoutParams(preview.previewWidth, preview.previewHeight) :
            					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            preview.setLayoutParams(camParams);

            if(preview.sizeComputed){
          		previewWidth = preview.previewWidth;
           		previewHeight = preview.previewHeight;
            }
            
           	// The preview is added before inflating, so the inflated controls draw on top of it.
           	addView(preview);
            activity.getLayoutInflater().inflate(R.layout.mf_widget_camera, this);
            final ToggleButton flashButton = (ToggleButton) findViewById(R.id.flash_but);
            flashButton.setOnClickListener(new OnClickListener(){
  
                @Override
                public void onClick(View v) {
                    
                    Camera.Parameters params = preview.camera.getParameters();
                    // A null flash mode means the camera has no flash, so nothing is changed.
                    if (params.getFlashMode() != null) {
                        List<String> flashModes = params.getSupportedFlashModes();
                        if (flashModes != null) {

                            // When checked, ON is tried before AUTO. The first of these the camera
                            // supports is applied; if none is, the mode stays as it was.
                            String[] toTryModes = 
                                          flashButton.isChecked() ? 
                                           new String[] {Camera.Parameters.FLASH_MODE_ON,
                                                         Camera.Parameters.FLASH_MODE_AUTO} : 
                                          new String[] {Camera.Parameters.FLASH_MODE_OFF};
                                                         
                            if (flashModes != null) {
                                for (String mode : toTryModes) {
                                    if (flashModes.contains(mode)) {
                                        Log.d("CV", "flash mode = " + mode);
                                        params.setFlashMode(mode);
                                        break;
                                    }
                                }
                            }

                            preview.camera.setParameters(params);
                        }
                    }

                }
                
            });
            flashButton.setVisibility(GONE);
            // This is called after inflating, since the switch button does not exist before.
            updateSwitchButton(switchable);
            ImageView view = new ImageView(getContext());
            LayoutParams bottomParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1000);
            bottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.setLayoutParams(bottomParam);
            addView(view);

      		// Applies the stored close-button choice to the freshly inflated button.
      		if(!closeButtonShown)
      			hideCloseButton();
     		else
     			showCloseButton(); 
        }
    }


    /**
     * Switch to the next camera
     *
     * @return the new camera ID, or -1 on failure
     */
    @TargetApi(9)
    public int switchCamera() {
        // Without a second camera, the id drops to 0 and 0 is returned, with no camera restart.
        int resultId = 0;
        if (!switchable) {
            cameraId = 0;
        } else {
            try {
                releaseCamera();

                // Ids wrap round. With two cameras they go 0, 1, 0.
                cameraId++;
                if (cameraId >= Camera.getNumberOfCameras()) {
                    cameraId = 0;
                }

                // The open runs later, so its failures go to onError. This catch only sees errors
                // from the calls above, such as having no camera.
                startCamera();

                resultId = cameraId;
            } catch (Exception e) {
                Log.d("CV", Log.getStackTraceString(e));
                DialogUtils.showToast(activity.getString(R.string.take_picture_fail));

                resultId = -1;
            }
        }

        return resultId;
    }

    /**
     * is the swithable camera
     * @return true if is switchable
     */
    public boolean isSwitchable() {
        return switchable;
    }


    /**
     * Stop the camera preview and release the camera
     */
    public void releaseCamera() {

        // Cancels an open that is still waiting out its delay.
        if(openTask != null){
        	handler.removeCallbacks(openTask);
        }
        
        if (preview != null) {
 
            preview.stopPreview();
            // This also removes the inflated controls, so the next open inflates them again.
            removeAllViews();      
            preview = null;
        }
    }

    /**
     * Get default camera index
     */
    @TargetApi(9)
    public int defaultCameraId() {
        if (switchable) {
            return 1; // default to forward cam for switchable phones.
        } else {
            return 0; // default to back cam and live with rear-cam onlies.
        }
    }


    /**
     * The camera is stopped
     */
    @Override
    public void onStopped() {

    }


    /**
     * Notify error in the camera
     */
    @Override
    public void onError() {
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A size stored by an earlier pass lets measuring continue while the preview is absent.
        if (previewWidth <= 0 && (preview == null || !preview.started || !preview.sizeComputed)) {
            // without preview size information the target size can't be calculated
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {

            double previewRatio = 1;
            int width;
            int height;
            if (preview != null) {
                width = preview.previewWidth;
                height = preview.previewHeight;

                previewRatio = (double) preview.previewWidth / preview.previewHeight;
            } else {
                width = previewWidth;
                height = previewHeight;
            }

            // Collapse applies only once a preview size is known. It also overwrites the stored
            // size with 1x1.
            if (collapsed) {
                previewWidth = previewHeight = 1;
                super.onMeasure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));

            } else if (width > 0 && height > 0) {
                int optimalWidth = width;

                final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

                if (width > widthSize) {
                    // keep the aspect ratio of the preview within the available width
                    optimalWidth = widthSize;
                }

                // Height follows the preview ratio and ignores heightMeasureSpec. A 1280x720
                // preview in 1080 px gives 1080x608 (607.5 rounded).
                int optimalHeight = (int) Math.round((double) optimalWidth / previewRatio);
                // Stored so that later passes can size the view without a preview.
                previewWidth = optimalWidth;
                previewHeight = optimalHeight;

                super.onMeasure(MeasureSpec.makeMeasureSpec(optimalWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(optimalHeight, MeasureSpec.EXACTLY));

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }


    /**
     * Called for each preview frame
     */
    @Override
    public void onFrame(byte[] array, int imgWidth, int imgHeight) {
        // Frames arrive only when forwarding was enabled at open. With no listener they are
        // dropped.
        if (listener != null) {
            listener.onFrame(this, array, imgWidth, imgHeight);
        }
    }

    /**
     * Called when thread signal is detected
     *
     * @param sender the sender
     * @param signal the signal
     * @param payloads    the payloads
     */
    @Override
    public void onSignal(Object sender, Comparable<?> signal, Object[] payloads) {

        if (signal.equals("onPause")) {
            releaseCamera();
        }

        // After resume, the camera restarts only if the view is on screen. startCamera still does
        // nothing while a preview exists.
        if (signal.equals("onResume") && isShown()) {
            startCamera();
        }
    }
}
