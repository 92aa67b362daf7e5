/*
 * Shows a non-scrolling zoomable view containing an ItemDisplay with two draggable, pinch-scalable
 * circular iris items, and a vertical slider on the right that resizes both items.
 * setDefaultIrisRadius builds the circle mask and the items and recenters the slider. Slider
 * progress is then mapped linearly to a radius around that default. Zoom matrix changes are
 * forwarded to the ItemDisplay so the items follow the view's transform.
 */
package com.selverel.makeup.base.widgets.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selverel.geometry.Vector2D;
import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.graphics.ItemDisplay;
import com.selverel.libs.image.MatrixSyncer;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.VerticalSeekBar;
import com.selverel.makeup.base.util.SeekBarStyler;
import com.selverel.utils.DeviceInfo;

public class EyeView extends RelativeLayout {

    private static final String TAG = "EyeView";

    BitmapView zoomView;
    /**
     * Holds the two iris items. Index 0 is the left iris and index 1 the right, in the order
     * setDefaultIrisRadius adds them.
     */
    ItemDisplay irisDrawable;
    /**
     * Circle bitmap shared by both items. It is recycled and rebuilt whenever the default radius
     * changes.
     */
    Bitmap irisMask;

    VerticalSeekBar radiusSlider;
    int defaultIrisRadius;
    int currentIrisRadius;
    /**
     * Pixels of radius per slider step, set in setDefaultIrisRadius.
     */
    double radiusScale;
    final int sliderCenter = 50;
    final int sliderMaximum = 100;
    /**
     * Lower bound in pixels for the smallest radius reachable with the slider.
     */
    final int minIrisBorder = 2;

    /**
     * Radius used when setDefaultIrisRadius receives zero or a negative value.
     */
    final int fallbackIrisRadius = 30;

    public EyeView(Context context) {
        super(context);

        initViews();
    }

    public EyeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Scrolling is disabled and the ItemDisplay is the touch listener, so drags move the iris
     * items rather than the view. Pinch and scale are allowed, while close and rotate are turned
     * off.
     */
    private void initViews() {
        zoomView = new BitmapView(getContext());
        zoomView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        zoomView.setBackgroundColor(Color.TRANSPARENT);
        zoomView.setScrollEnabled(false);
        zoomView.setOnMatrixChangedListener(new ScrollZoomView.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(ScrollZoomView view, Matrix matrix) {
                // Keeps the item overlay aligned with the zoomed view by passing it the current
                // view size and the new matrix.
                irisDrawable.setViewSize(getWidth(), getHeight());
                irisDrawable.setTransform(matrix);
            }
        });

        irisDrawable = new ItemDisplay(getResources());
        irisDrawable.pinchEnabled = true;
        zoomView.setDrawable(irisDrawable);
        zoomView.setOnTouchListener(irisDrawable);

        irisDrawable.closeEnabled = false;
        irisDrawable.rotateEnabled = false;
        irisDrawable.scaleEnabled = true;

        initSlider();

        addView(zoomView);
        addView(radiusSlider);
    }

    public void setIrisVisible(boolean visible) {
        irisDrawable.setEditable(visible);
    }

    /**
     * Returns the centers of items 0 and 1, which are the left and right iris.
     */
    public Vector2D[] getIrisCenters() {
        return new Vector2D[] {irisDrawable.getItemCenter(0), irisDrawable.getItemCenter(1)};
    }

    /**
     * Builds a square bitmap 2r on each side with a filled circle of radius r at its center, where
     * r is defaultIrisRadius. For example, r = 30 gives a 60x60 bitmap.
     */
    private Bitmap getIrisMask() {
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.adjust_path_fill));

        Bitmap mask = BitmapUtils.createBitmap(2 * defaultIrisRadius, 2 * defaultIrisRadius, Bitmap.Config.ARGB_8888);

        Canvas draw = new Canvas(mask);
        draw.drawColor(Color.TRANSPARENT);
        draw.drawCircle(defaultIrisRadius, defaultIrisRadius, defaultIrisRadius, fillPaint);

        return mask;
    }

    public int getIrisRadius() { return currentIrisRadius; }

    /**
     * Sets the same size on the zoom view's content and on the item display, so their coordinates
     * agree.
     */
    public void setViewSize(int w, int h) {
        zoomView.setContentSize(w, h);
        irisDrawable.setSize(w, h);
    }

    /**
     * Rebuilds both iris items for a new base radius. Existing centers are read before clear
     * removes the items, and they are reused only when both are present. Otherwise the two items
     * are placed with addItemRandom.
     */
    public void setDefaultIrisRadius(int radiusPx) {
        if (radiusPx <= 0) {
            Log.e(TAG, "Bad iris radius: " + radiusPx);
            radiusPx = fallbackIrisRadius;
        }

        Vector2D leftIris = irisDrawable.getItemCenter(0);
        Vector2D rightIris = irisDrawable.getItemCenter(1);

        irisDrawable.clear();
        if (irisMask != null)
            irisMask.recycle();

        defaultIrisRadius = radiusPx;

        currentIrisRadius = defaultIrisRadius;

        // For example, with a default radius of 30: minIris = max(2, 0) = 2 and radiusScale = 28 /
        // 50 = 0.56. Slider progress 0 gives (int)(-50 × 0.56) + 30 = 2, progress 50 gives 30 and
        // progress 100 gives 58.
        int minIris = Math.max(minIrisBorder, (int)(0.01 * defaultIrisRadius));
        // The 50.0 equals sliderCenter, so the bottom of the slider lands exactly on minIris.
        radiusScale = (defaultIrisRadius - minIris) / 50.0;

        irisMask = getIrisMask();

        if (leftIris != null && rightIris != null) {
            irisDrawable.addItemAt(irisMask, leftIris);
            irisDrawable.addItemAt(irisMask, rightIris);
        } else {
            irisDrawable.addItemRandom(irisMask);
            irisDrawable.addItemRandom(irisMask);
        }

        // The slider is put back at its center and the items at scale 1, which matches
        // currentIrisRadius = defaultIrisRadius.
        radiusSlider.setProgressAndThumb(sliderCenter);
        setIrisRadiusTo(defaultIrisRadius);
    }

    private void setIrisRadiusTo(int radiusPx) {
        // Scale is the radius relative to the mask's own radius. For example, 2 / 30 ≈ 0.067 at
        // the bottom of the slider.
        float scale = (float)radiusPx / defaultIrisRadius; // scale up both axes
        irisDrawable.scaleItems(scale);
    }

    /**
     * Moves items 0 and 1. In this class those items are added only by setDefaultIrisRadius.
     */
    public void setIrisCenters(Vector2D left, Vector2D right) {
        Log.d(TAG, "iris drawable items = " + irisDrawable.getItemCount());
        irisDrawable.positionItem(0, left);
        irisDrawable.positionItem(1, right);
    }

    /**
     * Sets the maximum zoom factor.
     * @param maxZoom
     */
    public void setMaxZoom(float maxZoom) {
        zoomView.setMaxZoom(maxZoom);
    }

    /**
     * Sets the minimum zoom factor.
      * @param minZoom
     */
    public void setMinZoom(float minZoom) {
        zoomView.setMinZoom(minZoom);
    }

    private void initSlider() {
        // Slider width is the larger of 5% of the screen width and half a centimetre. For example,
        // 1080 px and 160 dots/cm give max(54, 80) = 80. The height is 6 times the width, and the
        // right margin is one width.
        int w = (int) Math.max(DeviceInfo.getScreenWidthPx() * 0.05, DeviceInfo.getDotsPerCm() * 0.5);
        int setHeight = w * 6;

        radiusSlider = new VerticalSeekBar(this.getContext());
        LayoutParams params = new LayoutParams(w, setHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, w, 0);
        radiusSlider.setLayoutParams(params);

        SeekBarStyler.styleSeekBar(radiusSlider, w, setHeight,
                this.getResources().getColor(R.color.slider_bgfill),
                this.getResources().getColor(R.color.slider_progress),
                this.getResources().getColor(R.color.slider_thumb));

        radiusSlider.setMaximum(sliderMaximum);
        radiusSlider.setProgressAndThumb(sliderCenter);
        radiusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress linearly around the center: each step from 50 adds or removes
                // radiusScale pixels. The product is truncated toward zero before the default
                // radius is added.
                currentIrisRadius = (int)((progress - sliderCenter) * radiusScale) + defaultIrisRadius;
                setIrisRadiusTo(currentIrisRadius);
            }
        });
    }

    /**
     * Registers the zoom view with an outside MatrixSyncer so its pan and zoom follow the other
     * views registered there.
     */
    public void attachTo(MatrixSyncer toucher) {
        toucher.registerView(zoomView);
    }
}
