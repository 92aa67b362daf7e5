/*
 * Wires the bottom bar's views to two listener interfaces: raw touches on the capture button are
 * split into tap, long press and release, while the close, adjust and past buttons forward plain
 * clicks. A long press is detected by posting a delayed message to a Handler on touch-down.
 * Whether that message is still pending at touch-up decides between a tap and a release. The
 * constructor also starts loading the last capture file, if there is one, into the past circle
 * through Picasso. Both listeners are held weakly, so a notification is dropped once its listener
 * has been collected.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.cache.CaptureController;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Controller for the "Bottom Bar".
 *
 * This bar contains the following:
 *  * A capture button
 *  * A close (X) button
 *  * An adjust button, hidden by default
 *  * A "Past" circle: It displays the thumbnail of the last capture and, when
 *  pressed, notifies the action listener.
 */
public class BottomBarController {
    private final static long LONG_PRESS_DELAY = 1000L;
    /**
     * Message code posted on touch-down; while it is still queued in the handler, the press has
     * not yet become a long press.
     */
    private final static int MSG_LONG_PRESS = 1;

    // Broadcast "press and held".
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs only when no touch-up removed the delayed message in time, meaning the finger
            // stayed down for the whole delay.
            switch (msg.what) {
                case MSG_LONG_PRESS: {
                    notifyLongPress();
                    break;
                }
            }
        }
    };

    // Manage the press vs. "long press".
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer-index bits so that only the action code is compared.
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                // Each touch-down schedules the long-press message; if it fires while the finger
                // is still down, handleMessage sends the long-press notification.
                case MotionEvent.ACTION_DOWN: {
                    // Must be in a handler for LONG_PRESS_DELAY ms.
                    handler.sendEmptyMessageDelayed(MSG_LONG_PRESS, 1000);
                    break;
                }

                // Press released: a tap if the long press has not triggered yet.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // If the message has already fired, the long-press notification was sent, so
                    // this touch-up is reported as the end of that press. A cancel takes the same
                    // path as an up.
                    if (handler.hasMessages(MSG_LONG_PRESS)) {
                        notifyTap();
                    } else {
                        notifyRelease();
                    }
                    // After a tap this removal stops the pending message from also firing a long
                    // press later; after a long press the message is already gone and nothing
                    // changes.
                    handler.removeMessages(MSG_LONG_PRESS);
                    break;
                }
            }
            // Returning true consumes the gesture, which is why the view goes on delivering the
            // later UP or CANCEL to this listener.
            return true;
        }
    };

    /**
     * Maps GestureDetector callbacks onto this controller's tap and long-press notifications,
     * holding the controller through a weak reference and doing nothing once it is gone.
     */
    private final static class GestureAdapter extends GestureDetector.SimpleOnGestureListener {

        private final WeakReference<BottomBarController> controllerReference;

        public GestureAdapter(BottomBarController controller) {
            this.controllerReference = new WeakReference<>(controller);
        }

        private BottomBarController getController() {
            return controllerReference.get();
        }

        /**
         * GestureDetector only keeps tracking a gesture, and later reports a tap or long press,
         * when onDown returns true.
         */
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            BottomBarController controller = getController();
            if (controller != null) {
                controller.notifyTap();
            }
            return true;
        }

        public void onLongPress(MotionEvent e) {
            BottomBarController controller = getController();
            if (controller != null) {
                controller.notifyLongPress();
            }
        }
    }

    private GestureDetector gestureDetector = new GestureDetector(new GestureAdapter(this));

    /**
     * Receives the bitmap loaded in the constructor. It is kept in a field because Picasso holds
     * its targets only weakly. A null bitmap leaves the past circle unchanged, and a failed load
     * is ignored.
     */
    private Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (bitmap != null) {
                pastImage.setImageBitmap(bitmap);
                pastImage.setEnabled(true);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Each notify method calls get() on these and skips the callback when it returns null.
     */
    private final WeakReference<ActionListener> actionListener;
    private final WeakReference<GestureListener> gestureListener;

    private final View bottomBar;
    private final ImageView pastImage;
    private final ImageView captureButton;
    private final ImageView closeButton;
    private final ImageView adjustButton;

    public BottomBarController(View barView, CaptureController captureController,
                               ActionListener actionListener,
                               GestureListener gestureListener) {

        this.actionListener = new WeakReference<>(actionListener);
        this.gestureListener = new WeakReference<>(gestureListener);

        bottomBar = barView.findViewById(R.id.mv_bottom_bar_container);

        pastImage = (ImageView) barView.findViewById(R.id.mv_bottom_bar_past_imageview);
        captureButton = (ImageView) barView.findViewById(R.id.mv_bottom_bar_capture_button);
        closeButton = (ImageView) barView.findViewById(R.id.mv_bottom_bar_close_button);
        adjustButton = (ImageView) barView.findViewById(R.id.mv_bottom_bar_adjust_button);

        // Only the capture button gets the raw touch listener; the other buttons use ordinary
        // click listeners.
        captureButton.setOnTouchListener(touchListener);

        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClose();
            }
        });

        // Starts loading the last capture file into imageTarget, which shows the bitmap and
        // enables the past circle when it succeeds.
        File file = captureController.getImageFile();
        if (file != null) {
            Picasso.with(barView.getContext()).
                    load(file).
                    into(imageTarget);
        }

        pastImage.setClickable(true);
        pastImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_BOTTOM_MENU, 1);
                notifyPast();
            }
        });
        // The past circle is not pressable while it is disabled; imageTarget or setPastBitmap
        // enables it once a thumbnail is set.
        pastImage.setEnabled(false);

        adjustButton.setClickable(true);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdjust();
            }
        });
        // GONE also takes the button out of the layout until showAdjustButton is called.
        adjustButton.setVisibility(View.GONE);
    }

    // This event is generated by this controller so no need to pass the button pressed.
    private void notifyTap() {
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_BOTTOM_MENU, 2);
        final GestureListener listener = gestureListener.get();
        if (listener != null) {
            listener.onTap(BottomBarController.this);
        }
    }

    // This event is generated by this controller so no need to pass the button pressed.
    private void notifyLongPress() {
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_BOTTOM_MENU, 3);
        final GestureListener listener = gestureListener.get();
        if (listener != null) {
            listener.onLongPress2(BottomBarController.this);
        }
    }

    /**
     * Sent on touch-up only after a long press has fired, so a listener receives onLongPress2
     * first and then onRelease for the same press.
     */
    private void notifyRelease() {
        final GestureListener listener = gestureListener.get();
        if (listener != null) {
            listener.onRelease(BottomBarController.this);
        }
    }

    private void notifyClose() {
        final ActionListener listener = actionListener.get();
        if (listener != null) {
            listener.onClose(BottomBarController.this);
        }
    }

    private void notifyAdjust() {
        final ActionListener listener = actionListener.get();
        if (listener != null) {
            listener.onAdjust(BottomBarController.this);
        }
    }

    private void notifyPast() {
        final ActionListener listener = actionListener.get();
        if (listener != null) {
            listener.onPast(BottomBarController.this);
        }
    }

    // Shows the thumbnail of the last capture; a null bitmap disables the "Past" circle.
    public void setPastBitmap(Bitmap bitmap) {
        pastImage.setImageBitmap(bitmap);
        pastImage.setEnabled(bitmap != null);
    }

    public void showAdjustButton() {
        adjustButton.setVisibility(View.VISIBLE);
    }

    public void hideAdjustButton() {
        adjustButton.setVisibility(View.GONE);
    }

    // Notification that the bottom bar capture button is pressed.
    public interface GestureListener {
        /**
         * onTap is a press released before the delay, onLongPress2 is a press held past it, and
         * onRelease is the end of that held press.
         */
        void onTap(BottomBarController controller);
        void onLongPress2(BottomBarController controller);
        void onRelease(BottomBarController controller);
    }

    // Notification that one of the bottom bar button is pressed.
    public interface ActionListener {
        void onClose(BottomBarController controller);
        void onPast(BottomBarController controller);
        void onAdjust(BottomBarController controller);
    }
}
