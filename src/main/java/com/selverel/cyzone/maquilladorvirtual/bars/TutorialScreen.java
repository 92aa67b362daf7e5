/*
 * Drives a tutorial overlay that already sits in the view hierarchy. The constructor looks up its
 * views, sets fonts, builds a two-part title and wires tap handlers. show and hide switch the
 * container's visibility. A tap on the close button or on the overlay only notifies the listener
 * and leaves visibility unchanged, so the caller must call hide itself.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.CustomTypefaceSpan;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;

import java.lang.ref.WeakReference;

public class TutorialScreen {

    /**
     * Callback fired when the user taps either the close button or the overlay container.
     */
    public interface CloseListener {
        void onPermissionsChecked();
    }

    View container;
    ImageView closeButton;
    TextView titleTextView;
    TextView descTextView;
    TextView shareTextView;
    TextView liveTextView;
    TextView photoTextView;
    TextView captureTextView;
    TextView expandTextView;

    /**
     * Held weakly so the overlay does not keep the listener alive; once it is collected, taps do
     * nothing.
     */
    private final WeakReference<CloseListener> listener;

    /**
     * parentView must contain every id below, or the later setClickable and setTypeface calls
     * throw NullPointerException.
     */
    public TutorialScreen(View parentView, final CloseListener listener) {
        this.listener = new WeakReference<>(listener);

        container = parentView.findViewById(R.id.mv_tutorial_screen_layout_container);
        closeButton = (ImageView) parentView.findViewById(R.id.mv_tutorial_screen_close_button);
        titleTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_title_text_view);
        descTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_desc_text_view);
        shareTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_item_share_text_view);
        liveTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_item_live_text_view);
        photoTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_item_photo_text_view);
        captureTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_item_capture_text_view);
        expandTextView = (TextView) parentView.findViewById(R.id.mv_tutorial_screen_item_expand_text_view);

        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Making the container clickable means a tap anywhere on the overlay dismisses it and is
        // consumed rather than reaching the views beneath.
        container.setClickable(true);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The title is left out here because its fonts come from the spans built below.
        descTextView.setTypeface(FontProvider.getRegularTypeface(parentView.getContext()));
        shareTextView.setTypeface(FontProvider.getRegularTypeface(parentView.getContext()));
        liveTextView.setTypeface(FontProvider.getRegularTypeface(parentView.getContext()));
        photoTextView.setTypeface(FontProvider.getRegularTypeface(parentView.getContext()));
        captureTextView.setTypeface(FontProvider.getRegularTypeface(parentView.getContext()));
        expandTextView.setTypeface(FontProvider.getRegularTypeface(parentView.getContext()));

        String titlePre = parentView.getResources().getString(R.string.mv_tutorial_screen_title_text_pre);
        String titlePost = parentView.getResources().getString(R.string.mv_tutorial_screen_title_text_post);
        // Both halves must be non-empty for the split styling; otherwise the single fallback
        // string is shown in the view's own typeface.
        if (!TextUtils.isEmpty(titlePre) && !TextUtils.isEmpty(titlePost)) {
            SpannableString spannableString = new SpannableString(titlePre + titlePost);
            // The prefix gets the regular font and the rest gets bold; for example, "Hi " (3
            // chars) plus "There" gives regular on 0–3 and bold on 3–8.
            spannableString.setSpan(new CustomTypefaceSpan(FontProvider.getRegularTypeface(parentView.getContext())), 0, titlePre.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan(FontProvider.getBoldTypeface(parentView.getContext())), titlePre.length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            titleTextView.setText(spannableString);
        } else {
            titleTextView.setText(R.string.mv_tutorial_screen_title_text);
        }
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the overlay takes no layout space and gets no taps.
        container.setVisibility(View.GONE);
    }

    /**
     * Only notifies the listener and does not hide the overlay.
     */
    private void dismiss() {
        CloseListener lstnr = listener.get();
        if (lstnr != null) {
            lstnr.onPermissionsChecked();
        }
    }
}
