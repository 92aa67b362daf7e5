/*
 * Walks the user through correcting detected face landmarks one region at a time: left eye, right
 * eye, then the mouth, either alone or with its inner outline. show installs the bitmap and two
 * point sets and starts at LEFT_EYE. Each setStep writes the dots being edited back into
 * currentFace at fixed offsets, clears the dot view, loads the next region's points from
 * currentFace and animates the zoom to it. The reset button reloads the region from originalFace.
 * hide saves the last region, may copy the inner-mouth values back from originalFace, and then
 * notifies the Delegate.
 */
package com.selverel.makeup.base.widgets.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.MFELiveMakeup.Utils.VPointsHelper;
import com.selverel.geometry.FloatRect;
import com.selverel.geometry.Vector2D;
import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;
import com.selverel.libs.image.MatrixSyncer;
import com.selverel.libs.image.ZoomAnimator;
import com.selverel.libs.livefacetracking.results.FacePoints;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.CustomDotView;
import com.selverel.libs.widget.dotview.DotSpline;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.makeup.base.drawables.CroppedBitmapDrawable;
import com.selverel.makeup.base.util.GraphicsUtils;
import com.selverel.utils.DeviceInfo;

public class AdjustView extends RelativeLayout implements DotView.CurveHandler {

    private final static String TAG = AdjustView.class.getSimpleName();

    //Views
    TextView bottomBarTitle;
    ImageView bottomBarImage;
    TextView bottomBarText;
    View resetButton;
    View nextButtonClickView;
    TextView nextButtonText;
    RelativeLayout mouthBar;
    TextView mouthBarText;
    RelativeLayout mouthYesLayout;
    TextView mouthYesText;
    View mouthYesClickView;
    RelativeLayout mouthNoLayout;
    View mouthNoClickView;
    TextView mouthNoText;
    CustomDotView dotView;
    BitmapView modelView;
    /**
     * Added as a child over the layout and given the dot view and model view; dotView forwards its
     * touches to it through setupTouchDelegate.
     */
    MagnifierView magnifierView;

    //Zooming and Panning
    ZoomAnimator zoomAnimator;
    /**
     * Both the model view and the dot view are registered with this one MatrixSyncer, so pan and
     * zoom gestures act on the two together.
     */
    MatrixSyncer touchHelper;

    /**
     * Pixel width of one density-independent pixel, computed before initPaints because the dot
     * outline and selection paints read it.
     */
    int strokeWidth;

    //State
    Step step;
    /**
     * Reference landmarks from the caller. The reset button and restoreMouthPoints read them, and
     * nothing in this class writes them.
     */
    FacePoints originalFace;
    /**
     * Edited in place: saveDotsToFace writes into its points array and innerEnabled, so the
     * caller's object sees the edits.
     */
    AdjustFacePoints currentFace;
    boolean ready;
    /**
     * Chooses between LIP and LIP_WITH_INNER when advancing, and decides in hide whether the
     * inner-mouth values are kept. show seeds it from currentFace.innerEnabled.
     */
    boolean innerMouthEnabled;

    Delegate delegate;


    public AdjustView(Context context)
    {
	super(context);
	innerMouthEnabled = false;
	initView();
    }

    public AdjustView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	innerMouthEnabled = false;
	initView();
    }


    /**
     * Inflates the layout, then wires the views in dependency order: stroke width before paints,
     * dotView before its paints and magnifier, and listeners before the view starts IDLE and
     * invisible.
     */
    private void initView()
    {
	LayoutInflater inflater = LayoutInflater.from(getContext());
	inflater.inflate(R.layout.layout_adjust, this);
	setBackgroundColor(getResources().getColor(R.color.background_light_gray));

	// Must come before initPaints, which reads strokeWidth for the stroke and selection paints.
	computeStrokeWidth();

	// Initialize the private members
	modelView = (BitmapView)findViewById(R.id.adjust_bv_model);
	dotView = (CustomDotView)findViewById(R.id.adjust_dv_dots);
	dotView.requireSelection = false;
	dotView.showSelectionLine = false;
	dotView.curveHandler = this;

	// Needs dotView to be already looked up, since every paint and radius is applied to it.
	initPaints();

	resetButton = findViewById(R.id.adjust_bottom_bar_reset_button);
	resetButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Discards the edits for the current region only. The dots are reloaded from originalFace
		// (current = false), and the zoom is refitted to the original bounds. currentFace is not
		// touched until the next saveDotsToFace.
		clearDots();
		loadStepPoints(step, false);
		zoomToStep(step, false);
	    }
	});
	nextButtonClickView = findViewById(R.id.adjust_bottom_bar_next_button_click_view);
	nextButtonClickView.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// The mouth step is the last one, so next closes the view instead of advancing.
		if (step.equals(Step.LIP) || step.equals(Step.LIP_WITH_INNER))
		{
		    hide();
		}
		else
		{
		    // Relies on the enum order IDLE, LEFT_EYE, RIGHT_EYE, LIP, LIP_WITH_INNER. For
		    // example, RIGHT_EYE (1) + 1 gives 3, which is LIP. If innerMouthEnabled is set, that
		    // is replaced by LIP_WITH_INNER (4).
		    int ordinal = step.ordinal() + 1;

		    if (ordinal == Step.LIP.ordinal() || ordinal == Step.LIP_WITH_INNER.ordinal())
			ordinal = innerMouthEnabled ? Step.LIP_WITH_INNER.ordinal() : Step.LIP.ordinal();

		    Step s = Step.values()[ordinal];
		    setStep(s);
		}
	    }
	});
	nextButtonText = (TextView)findViewById(R.id.adjust_bottom_bar_next_button_text);
	nextButtonText.setTypeface(FontProvider.getBoldTypeface(getContext()));

	bottomBarTitle = (TextView)findViewById(R.id.adjust_bottom_bar_title);
	bottomBarImage = (ImageView)findViewById(R.id.adjust_bottom_bar_image);
	bottomBarText = (TextView)findViewById(R.id.adjust_bottom_bar_text);
	bottomBarTitle.setTypeface(FontProvider.getBoldTypeface(getContext()));
	bottomBarText.setTypeface(FontProvider.getRegularTypeface(getContext()));
	
	mouthBar = (RelativeLayout)findViewById(R.id.adjust_bottom_mouth_bar_layout);
	mouthBarText = (TextView)findViewById(R.id.adjust_bottom_mouth_bar_text);
	mouthYesLayout = (RelativeLayout)findViewById(R.id.adjust_bottom_mouth_bar_yes_button_layout);
	mouthYesText = (TextView)findViewById(R.id.adjust_bottom_mouth_bar_yes_button_text);
	mouthYesClickView = findViewById(R.id.adjust_bottom_mouth_bar_yes_button_click_view);
	mouthNoLayout = (RelativeLayout)findViewById(R.id.adjust_bottom_mouth_bar_no_button_layout);
	mouthNoText = (TextView)findViewById(R.id.adjust_bottom_mouth_bar_no_button_text);
	mouthNoClickView = findViewById(R.id.adjust_bottom_mouth_bar_no_button_click_view);
	
	mouthBarText.setTypeface(FontProvider.getBoldTypeface(getContext()));
	mouthYesText.setTypeface(FontProvider.getBoldTypeface(getContext()));
	mouthNoText.setTypeface(FontProvider.getBoldTypeface(getContext()));
	// Gives the yes/no buttons their initial selected state and text colors before any face is
	// shown.
	updateMouthButtons();
	
	mouthYesClickView.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// The flag is set before setStep so that it stays with the chosen mode. setStep saves the
		// mouth dots of the previous mode before loading the new one.
		innerMouthEnabled = true;
		updateMouthButtons();
		setStep(Step.LIP_WITH_INNER);
	    }
	});
	
	mouthNoClickView.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		innerMouthEnabled = false;
		updateMouthButtons();
		setStep(Step.LIP);
	    }
	});

	// Initialize the magnifier view
	magnifierView = new MagnifierView(getContext());
	// The magnifier receives both content views so it can show the dots and the image around the
	// touch point.
	magnifierView.dotView = dotView;
	magnifierView.bitmapView = modelView;
	dotView.setupTouchDelegate(magnifierView);
	addView(magnifierView);

	// Set up the ZoomAnimator
	zoomAnimator = new ZoomAnimator(modelView);
	touchHelper = new MatrixSyncer();
	touchHelper.registerView(modelView);
	touchHelper.registerView(dotView);

	ready = false;
	// Starts with no region loaded. The mouth bar is hidden and the whole view stays invisible
	// until show is called.
	step = Step.IDLE;
	updateMouthBarVisibility();
	setVisibility(View.INVISIBLE);
    }
    
    
    /**
     * Keeps the yes/no pair mutually exclusive: the button matching innerMouthEnabled is selected
     * and gets the selected text color, and the other gets the default color.
     */
    private void updateMouthButtons()
    {
	if (innerMouthEnabled)
	{
	    mouthYesLayout.setSelected(true);
	    mouthYesText.setTextColor(getResources().getColor(R.color.mv_adjust_bottom_mouth_bar_button_selected_text_color));
	    mouthNoLayout.setSelected(false);
	    mouthNoText.setTextColor(getResources().getColor(R.color.mv_adjust_bottom_mouth_bar_button_default_text_color));
	}
	else
	{
	    mouthYesLayout.setSelected(false);
	    mouthYesText.setTextColor(getResources().getColor(R.color.mv_adjust_bottom_mouth_bar_button_default_text_color));
	    mouthNoLayout.setSelected(true);
	    mouthNoText.setTextColor(getResources().getColor(R.color.mv_adjust_bottom_mouth_bar_button_selected_text_color));
	}
    }
    
    /**
     * The yes/no mouth choice is offered only during either mouth step.
     */
    private void updateMouthBarVisibility()
    {
	if (step == Step.LIP || step == Step.LIP_WITH_INNER)
	{
	    mouthBar.setVisibility(View.VISIBLE);
	}
	else
	{
	    mouthBar.setVisibility(View.GONE);
	}
    }

    /**
     * Picks the instruction image for the region. Both mouth steps share one image, and IDLE
     * leaves the previous image in place.
     */
    private void setupBottomBar(Step s)
    {
	switch (s)
	{
	case LEFT_EYE:
	    bottomBarImage.setImageDrawable(getResources().getDrawable(R.drawable.mv_adjust_step2));
	    break;
	case RIGHT_EYE:
	    bottomBarImage.setImageDrawable(getResources().getDrawable(R.drawable.mv_adjust_step3));
	    break;
	case LIP:
	case LIP_WITH_INNER:
	    bottomBarImage.setImageDrawable(getResources().getDrawable(R.drawable.mv_adjust_step4));
	    break;
	default:
	    break;
	}
    }

    public void setDelegate(Delegate delegate)
    {
	this.delegate = delegate;
    }

    /**
     * Fits the view to the region's landmarks, taken from currentFace when current is true and
     * from originalFace otherwise. For IDLE, bounds stay null and no animation runs.
     */
    void zoomToStep(Step s, boolean current)
    {
	float[] points;
	if (current)
	    points = currentFace.points;
	else
	    points = originalFace.points;

	RectF bounds = null;

	// Margin factor passed to GraphicsUtils.scaleRect: 1.5 for the small eye regions and 1.1 for
	// the mouth.
	float scale = 1.5f;
	// Convert from float[] to Vector2D[]
	switch (s) {
	case LEFT_EYE:
	    bounds = getPointsBounds(Vector2D.fromFloatArray(VPointsHelper.getEyePoints(points, true)));
	    scale = 1.5f;
	    break;
	case RIGHT_EYE:
	    bounds = getPointsBounds(Vector2D.fromFloatArray(VPointsHelper.getEyePoints(points, false)));
	    scale = 1.5f;
	    break;
	case LIP:
	    bounds = getPointsBounds(Vector2D.fromFloatArray(VPointsHelper.getOuterMouthPoints(points)));
	    scale = 1.1f;
	    break;
	case LIP_WITH_INNER:
	    bounds = getPointsBounds(Vector2D.fromFloatArray(VPointsHelper.getOuterMouthPoints(points)));
	    RectF innerBounds = getPointsBounds(Vector2D.fromFloatArray(VPointsHelper.getInnerMouthPoints(points)));
	    // With the inner outline shown, the target rectangle is the union of the outer and inner
	    // mouth bounds, so both curves stay in view.
	    bounds.union(innerBounds);
	    scale = 1.1f;
	    break;
	default:
	    break;
	}

	if (bounds != null) {
	    GraphicsUtils.scaleRect(bounds, scale);
	    // 500 is the duration argument to ZoomAnimator.animateTo.
	    zoomAnimator.animateTo(bounds, 500);
	}
    }

    private void computeStrokeWidth()
    {
	double maxScreenDim = DeviceInfo.getScreenWidthPx();
	double dpCm = DeviceInfo.getDotsPerCm();
	// For example, if dpToPx(1) returns 3, dot outlines are 3 px wide and the selection line is 9
	// px wide.
	strokeWidth = DeviceInfo.dpToPx(1);
    }

    /**
     * Only acts while visible, so repeated calls are harmless. setStep(IDLE) runs first so that
     * the last region's dots are saved into currentFace before the view is torn down.
     */
    public void hide()
    {
	if (getVisibility() == View.VISIBLE)
	{
	    setVisibility(View.GONE);
	    setStep(Step.IDLE);
	    // In lip-only mode, indices 40 to 55 of currentFace are copied back from originalFace.
	    // This undoes any inner-mouth values saved while the inner mode was active.
	    if (! innerMouthEnabled)
	    {
		restoreMouthPoints();
	    }
	    // Drops the drawable set in show, so the view no longer holds the bitmap.
	    modelView.setDrawable(null);
	    if (delegate != null)
		delegate.onHidden(this);
	}
    }

    /**
     * Uses the bounding box of the points, as computed by FloatRect, and converts its left, top,
     * right and bottom into an Android RectF.
     */
    RectF getPointsBounds(Vector2D[] points)
    {
	FloatRect fr = new FloatRect(points);

	return new RectF(fr.left, fr.top, fr.getRight(), fr.getBottom());
    }

    /**
     * Sets the instruction text for the step. IDLE clears the text.
     */
    void setTextForStep(Step step)
    {
	switch (step)
	{
	case LEFT_EYE:
	    bottomBarText.setText(R.string.mv_adjust_bottom_bar_left_eye_text);
	    break;
	case RIGHT_EYE:
	    bottomBarText.setText(R.string.mv_adjust_bottom_bar_right_eye_text);
	    break;
	case LIP:
	    bottomBarText.setText(R.string.mv_adjust_bottom_bar_mouth_text);
	    break;
	case LIP_WITH_INNER:
	    bottomBarText.setText(R.string.mv_adjust_bottom_bar_inner_mouth_text);
	    break;
	case IDLE:
	default:
	    bottomBarText.setText("");
	    break;
	}
    }

    /**
     * Adds the region's landmarks to the dot view as curves. The points come from currentFace when
     * current is true and from originalFace otherwise. IDLE adds nothing.
     */
    void loadStepPoints(Step step, boolean current)
    {
	float[] points;
	if (current)
	    points = currentFace.points;
	else
	    points = originalFace.points;

	switch (step)
	{
	case LEFT_EYE:
	{
	    setupBottomBar(Step.LEFT_EYE);
	    // Convert from float[] to Vector2D[]
	    Vector2D[] preEyePoints = Vector2D.fromFloatArray(VPointsHelper.getEyePoints(points, true));
	    dotView.addCurve(preEyePoints, 0, preEyePoints.length, true);
	    break;
	}
	case RIGHT_EYE:
	{
	    setupBottomBar(Step.RIGHT_EYE);
	    // Convert from float[] to Vector2D[]
	    Vector2D[] preEyePoints = Vector2D.fromFloatArray(VPointsHelper.getEyePoints(points, false));
	    dotView.addCurve(preEyePoints, 0, preEyePoints.length, true);
	    break;
	}
	case LIP:
	{
	    setupBottomBar(Step.LIP);
            // Convert from float[] to Vector2D[]
            Vector2D[] outerMouthPoints = Vector2D.fromFloatArray(VPointsHelper.getOuterMouthPoints(points));
            dotView.addCurve(outerMouthPoints, 0, outerMouthPoints.length, true);
            break;
	}
	case LIP_WITH_INNER:
	{
	    setupBottomBar(Step.LIP_WITH_INNER);
            // Convert from float[] to Vector2D[]
            Vector2D[] outerMouthPoints = Vector2D.fromFloatArray(VPointsHelper.getOuterMouthPoints(points));
	    // The outer curve must be added first so that it is curve 0 and the inner one is curve 1.
	    // saveDotsToFace reads them back by those indices.
	    dotView.addCurve(outerMouthPoints, 0, outerMouthPoints.length, true);
            
            // Convert from float[] to Vector2D[]
	    Vector2D[] innerMouthPoints = Vector2D.fromFloatArray(VPointsHelper.getInnerMouthPoints(points));
	    dotView.addCurve(innerMouthPoints, 0, innerMouthPoints.length, true);
	    break;
	}
	case IDLE:
	default:
	    break;
	}
	// Forces a redraw so the newly added curves appear at once.
	dotView.invalidate();
    }

    /**
     * Does nothing when the step is unchanged. Otherwise it saves, clears and loads in that order:
     * saveDotsToFace switches on the old this.step, so assigning the step first would store the
     * dots under the wrong region.
     */
    void setStep(Step step)
    {
	if (this.step != step)
	{
	    saveDotsToFace();
	    clearDots();
	    this.step = step;
	    updateMouthBarVisibility();
	    // Inner-mouth dot painting is enabled only while both mouth curves are present.
	    if (step == Step.LIP_WITH_INNER)
	    {
		dotView.setPaintInnerMouthEnabled(true);
	    }
	    else
	    {
		dotView.setPaintInnerMouthEnabled(false);
	    }
	    setTextForStep(step);
	    // Loads from currentFace, so returning to a region shows the edits saved earlier rather
	    // than the original landmarks.
	    loadStepPoints(step, true);
	    zoomToStep(step, true);
	}
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
	super.onDraw(canvas);
    }

    void clearDots()
    {
	dotView.clearAll();
    }

    /**
     * Copies the edited curves back into currentFace.points at fixed offsets: left eye at 4, right
     * eye at 12, outer mouth at 20 and inner mouth at 40. Each flattened curve fills consecutive
     * slots. For example, 8 floats for the left eye fill indices 4 to 11. Each mouth case also
     * records which mouth mode was saved in innerEnabled.
     */
    void saveDotsToFace()
    {
	switch (step)
	{
        case LEFT_EYE:
        {
            // Convert from Vector2D[] -> float[]
            float[] floatArray = Vector2D.flatten(Vector2D.toArray(dotView.getCurvePoints(0)));

            for (int i = 0; i < floatArray.length; i++)
            {
                currentFace.points[4 + i] = floatArray[i];
            }
            break;
        }
        case RIGHT_EYE:
        {
            // Convert from Vector2D[] -> float[]
            float[] floatArray = Vector2D.flatten(Vector2D.toArray(dotView.getCurvePoints(0)));

            for (int i = 0; i < floatArray.length; i++)
            {
                currentFace.points[12 + i] = floatArray[i];
            }
            break;
        }
        case LIP:
        {
            // Convert from Vector2D[] -> float[]
            float[] floatArray = Vector2D.flatten(Vector2D.toArray(dotView.getCurvePoints(0)));

            for (int i = 0; i < floatArray.length; i++)
            {
                currentFace.points[20 + i] = floatArray[i];
            }
            currentFace.innerEnabled = false;
            break;
        }
        case LIP_WITH_INNER:
        {
            // Convert from Vector2D[] -> float[]
            float[] floatArray = Vector2D.flatten(Vector2D.toArray(dotView.getCurvePoints(0)));

            for (int i = 0; i < floatArray.length; i++)
            {
                currentFace.points[20 + i] = floatArray[i];
            }

            // Convert from Vector2D[] -> float[]
            floatArray = Vector2D.flatten(Vector2D.toArray(dotView.getCurvePoints(1)));

            for (int i = 0; i < floatArray.length; i++)
            {
                // Curve 1 is the inner mouth, because loadStepPoints adds it after the outer
                // curve.
                currentFace.points[40 + i] = floatArray[i];
            }
            currentFace.innerEnabled = true;
            break;
        }
        case IDLE:
        {
	    break;
        }
	}
    }

    /**
     * Restores the 16 values at indices 40 to 55, the same offset that saveDotsToFace uses for the
     * inner mouth curve.
     */
    private void restoreMouthPoints()
    {
	for (int i = 40; i < 56; i++)
	{
	    currentFace.points[i] = originalFace.points[i];
	}
    }

    /**
     * Sets the maximum zoom factor.
     * @param maxZoom
     */
    public void setMaxZoom(float maxZoom)
    {
	// Applied to both the image and the dots so that their zoom limits match.
	modelView.setMaxZoom(maxZoom);
	dotView.setMaxZoom(maxZoom);
    }

    /**
     * Sets the minimum zoom factor.
     * @param minZoom
     */
    public void setMinZoom(float minZoom)
    {
	// Kept equal on both views for the same reason as the maximum.
	modelView.setMinZoom(minZoom);
	dotView.setMinZoom(minZoom);
    }

    /**
     * Builds every paint the dot view uses. Paints derived from strokeWidth are 1x wide for dot
     * outlines and 3x wide with round caps for the selection line. Dot radii are 7 dp, 9 dp when
     * highlighted and 5 dp for control dots. Inner-mouth dots get separate fill colors.
     */
    private void initPaints()
    {
	// Create the paints for the dots
	Paint strokePaint = new Paint();
	strokePaint.setAntiAlias(true);
	strokePaint.setStyle(Paint.Style.STROKE);
	strokePaint.setColor(getResources().getColor(R.color.adjust_dot_stroke));
	strokePaint.setStrokeWidth(strokeWidth);

	Paint fillPaint = new Paint();
	fillPaint.setAntiAlias(true);
	fillPaint.setStyle(Paint.Style.FILL);
	fillPaint.setColor(getResources().getColor(R.color.adjust_dot_fill));
	fillPaint.setStrokeWidth(0f);

	Paint fillPaintHighlighted = new Paint(fillPaint);
	fillPaintHighlighted.setColor(getResources().getColor(R.color.adjust_dot_fill_highlight));

	Paint shapeFillPaint = new Paint();
	shapeFillPaint.setAntiAlias(true);
	shapeFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	shapeFillPaint.setColor(getResources().getColor(R.color.adjust_path_fill));
	shapeFillPaint.setStrokeWidth(0f);

	Paint selectPaint = new Paint();
	selectPaint.setAntiAlias(true);
	selectPaint.setStyle(Paint.Style.STROKE);
	selectPaint.setColor(getResources().getColor(R.color.adjust_path_fill));
	selectPaint.setStrokeWidth(strokeWidth * 3);
    selectPaint.setStrokeCap(Paint.Cap.ROUND);

	// Slots passed as null are left for CustomDotView to handle. The dot outline is supplied
	// separately through setCustomDotStrokePaint.
	dotView.setPaints(null, null, fillPaint, fillPaintHighlighted, null, shapeFillPaint, selectPaint, null);
	dotView.setRadius(DeviceInfo.dpToPx(7));
	dotView.setHighlightRadius(DeviceInfo.dpToPx(9));
	dotView.setCustomDotStrokePaint(strokePaint);

	// Set radii for the little control dots
	dotView.setRadii(DeviceInfo.dpToPx(5), DeviceInfo.dpToPx(5));

	Paint innerPaint = new Paint();
	innerPaint.setAntiAlias(true);
	innerPaint.setStyle(Paint.Style.FILL);
	innerPaint.setColor(getResources().getColor(R.color.adjust_inner_mouth_dot_fill));
	innerPaint.setStrokeWidth(0f);

	Paint innerPaintHighlighted = new Paint(innerPaint);
	innerPaintHighlighted.setColor(getResources().getColor(R.color.adjust_inner_mouth_dot_fill_highlight));

	dotView.setInnerPaints(innerPaint, innerPaintHighlighted);
    }

    /**
     * Must be called before any stepping, because zoomToStep, loadStepPoints and saveDotsToFace
     * all dereference originalFace and currentFace. The view becomes visible, and the zoom is
     * reset before the first region is loaded.
     */
    public void show(Bitmap bitmap, FacePoints originalFacePoints, AdjustFacePoints facePoints)
    {
	CroppedBitmapDrawable d = new CroppedBitmapDrawable(bitmap);
	modelView.setDrawable(d);
	originalFace = originalFacePoints;
	currentFace = facePoints;
	// The mouth mode resumes from whatever the last hide saved into this face object.
	innerMouthEnabled = currentFace.innerEnabled;
	updateMouthButtons();
	int width = bitmap.getWidth();
	int height = bitmap.getHeight();
	// The dot view's content size matches the bitmap, so landmark coordinates are in bitmap
	// pixels.
	dotView.setContentSize(width, height);
	setVisibility(View.VISIBLE);

	modelView.resetScale();

	// This has no effect if the step is already LEFT_EYE, because setStep ignores an unchanged
	// step. After hide, or on first use, the step is IDLE, so the left eye is loaded.
	setStep(Step.LEFT_EYE);
    }

    /**
     * Recomputes the spline tangents for every editing step and returns true. For IDLE it returns
     * false and leaves the curve untouched.
     */
    @Override
    public boolean handle(DotView dotView, int curveNum, DotSpline curve, Path path) {
	boolean handled = true;
	switch (step) {
	    case LEFT_EYE:
	    case RIGHT_EYE: {
		curve.computeTangents();
		break;
	    }
	    case LIP:
	    case LIP_WITH_INNER: {
		curve.computeTangents();
		break;
	    }
	    default:
		handled = false;
	}
	return handled;
    }

    /**
     * Callback fired at the end of hide, after the state is saved and the drawable is released.
     */
    public interface Delegate {
	void onHidden(AdjustView adjustView);
    }

    /**
     * Declaration order is used by the next button's ordinal arithmetic, so reordering these
     * constants changes the step sequence.
     */
    enum Step {
	IDLE,
	LEFT_EYE, 
	RIGHT_EYE, 
	LIP,
	LIP_WITH_INNER
    }
}
