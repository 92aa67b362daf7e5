/*
 * Shows a full-screen preview of either a captured still image or a looping captured video, with
 * back, save and share buttons along the bottom. Each show method rebinds the save and share click
 * handlers to the content it has just displayed, so a click reports that bitmap or URI. hideAll
 * unbinds them again and hides the container. Video playback is configured in startVideo, where
 * the shared videoErrored flag stops the completion handler from restarting a clip that has
 * failed. User actions and video errors go to a weakly held Listener and are dropped once it has
 * been collected.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;

import java.lang.ref.WeakReference;

// Fullscreen display of captured images and videos.
public class CapturedScreenView {
    /**
     * For a video, onShareCapture receives a null bitmap and video set to true; for a still image
     * it receives the shown bitmap and video set to false.
     */
    public interface Listener {
        void onSaveImage(Bitmap bitmap);
        void onShareCapture(Bitmap bitmap, Uri uri, boolean video);
        void onSaveVideo(Uri uri);
        void onBack();
        void onVideoError();
    }

    // Root of the UI.
    public View container;
    public ImageView capturedImage;
    public VideoView capturedVideo;
    public View backButton;
    public View saveButton;
    public View shareButton;
    public TextView backButtonText;
    public TextView saveButtonText;
    public TextView shareButtonText;

    private final WeakReference<Listener> listener;

    /**
     * Set by the error listener and reset by each startVideo call; the completion listener reads
     * it to decide whether to restart the clip.
     */
    private boolean videoErrored = false;

    public CapturedScreenView(View rootView, Listener listener) {
        this.listener = new WeakReference<>(listener);

        container = rootView.findViewById(R.id.mv_captured_screen_container);
        capturedImage = (ImageView) rootView.findViewById(R.id.mv_captured_screen_captured_image_view);
        capturedVideo = (VideoView) rootView.findViewById(R.id.mv_captured_screen_captured_video_view);
        backButton = rootView.findViewById(R.id.mv_captured_screen_bottom_bar_back_button);
        saveButton = rootView.findViewById(R.id.mv_captured_screen_bottom_bar_save_button);
        shareButton = rootView.findViewById(R.id.mv_captured_screen_bottom_bar_share_button);
        backButtonText = (TextView) rootView.findViewById(R.id.mv_captured_screen_bottom_bar_back_button_text_view);
        saveButtonText = (TextView) rootView.findViewById(R.id.mv_captured_screen_bottom_bar_save_button_text_view);
        shareButtonText = (TextView) rootView.findViewById(R.id.mv_captured_screen_bottom_bar_share_button_text_view);

        // Places the video surface above any other SurfaceView in the window while keeping it
        // behind the window's own views.
        capturedVideo.setZOrderMediaOverlay(true);
        backButtonText.setTypeface(FontProvider.getBoldTypeface(backButtonText.getContext()));
        saveButtonText.setTypeface(FontProvider.getBoldTypeface(saveButtonText.getContext()));
        shareButtonText.setTypeface(FontProvider.getBoldTypeface(shareButtonText.getContext()));

        // Bottom bar.
        backButton.setClickable(true);
        // The back handler is bound once here, and hideAll does not clear it, unlike the save and
        // share handlers.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
            }
        });

        // The screen starts hidden, with no save or share handlers, until showCapture or showVideo
        // runs.
        hideAll();
    }

    private void notifyBack() {
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.FINAL_MAKEUP_SCREEN_BOTTOM_MENU, 1);
        Listener callback = listener.get();
        if (callback != null) callback.onBack();
    }

    private void notifySave(Bitmap bitmap) {
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.FINAL_MAKEUP_SCREEN_BOTTOM_MENU, 2);
        Listener callback = listener.get();
        if (callback != null) callback.onSaveImage(bitmap);
    }

    private void notifySaveVideo(Uri uri) {
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.FINAL_MAKEUP_SCREEN_BOTTOM_MENU, 2);
        Listener callback = listener.get();
        if (callback != null) callback.onSaveVideo(uri);
    }

    /**
     * The content flag is passed through as the listener's video argument.
     */
    private void notifyShare(Bitmap bitmap, Uri uri, boolean content) {
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.FINAL_MAKEUP_SCREEN_BOTTOM_MENU, 3);
        Listener callback = listener.get();
        if (callback != null) callback.onShareCapture(bitmap, uri, content);
    }

    // Show a still image as full screen.
    public boolean showCapture(final Bitmap bitmap, final Uri uri) {
        // Returns true only when a non-null bitmap was shown; a null bitmap hides the whole screen
        // and returns false.
        boolean shown = false;

        if (bitmap == null) {
            hideAll();
        } else {
            // Stops any clip left over from showVideo and hides its view before the image is
            // shown.
            resetVideo();

            capturedImage.setVisibility(View.VISIBLE);
            capturedImage.setImageBitmap(bitmap);

            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySave(bitmap);
                }
            });

            // Sharing needs a URI, so without one the share button is unbound and hidden, while
            // save still works from the bitmap alone.
            if (uri != null) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setClickable(true);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyShare(bitmap, uri, false);
                    }
                });
            } else {
                shareButton.setOnClickListener(null);
                shareButton.setVisibility(View.GONE);
            }

            container.setVisibility(View.VISIBLE);
            shown = true;

            AnalyticsTracker.trackLocalizedScreen(AnalyticsTracker.LocalizedScreen.FINAL_MAKEUP_SCREEN);
        }
        return shown;
    }

    // Show captured video as full screen.
    public boolean showVideo(final Uri uri) {
        // Same contract as showCapture: returns true only for a non-null URI, and a null URI hides
        // everything.
        boolean shown = false;

        if (uri == null) {
            hideAll();
        } else {
            capturedVideo.setVisibility(View.VISIBLE);
            // The share button is shown unconditionally here because this branch already has a
            // non-null URI.
            capturedImage.setVisibility(View.GONE);
            capturedVideo.setZOrderMediaOverlay(true);
            // Only begins loading the clip; playback starts later in the prepared callback.
            startVideo(uri);

            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySaveVideo(uri);
                }
            });

            shareButton.setVisibility(View.VISIBLE);
            shareButton.setClickable(true);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyShare(null, uri, true);
                }
            });

            container.setVisibility(View.VISIBLE);
            shown = true;
        }
        return shown;
    }

    public void hideAll() {
        // Unbinding save and share keeps a later click from reporting content that is no longer on
        // screen; the image view is left as it is, but it is hidden along with the container.
        saveButton.setOnClickListener(null);
        shareButton.setOnClickListener(null);
        capturedVideo.setVisibility(View.GONE);

        container.setVisibility(View.GONE);
    }

    private void startVideo(final Uri uri) {
        if (uri != null) {
            videoErrored = false;
            // The listeners are registered before setVideoURI so they are already in place when
            // preparation begins.
            capturedVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoErrored = true;
                    Listener callback = listener.get();
                    if (callback != null) callback.onVideoError();
                    // Returning false makes the player also call the completion listener, which
                    // then sees videoErrored and skips the restart.
                    return false;
                }
            });
            capturedVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Plays at full volume on both channels, loops, and seeks to 1 ms before
                    // starting the view.
                    mp.setVolume(1.0f, 1.0f);
                    mp.setLooping(true);
                    mp.seekTo(1);
                    capturedVideo.start();
                }
            });
            capturedVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Seeks back to 1 ms and plays again on completion, unless the completion was
                    // caused by an error.
                    if(!videoErrored) {
                        mp.seekTo(1);
                        capturedVideo.start();
                    }
                }
            });
            capturedVideo.setVideoURI(uri);
        }
    }

    public void stopVideo() {
        capturedVideo.stopPlayback();
    }

    /**
     * Used by showCapture to stop playback and hide the video view in one step.
     */
    private void resetVideo() {
        stopVideo();
        capturedVideo.setVisibility(View.GONE);
    }

    /**
     * Reflects the container visibility, which the two show methods set to visible and hideAll
     * sets to gone.
     */
    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }
}
