/*
 * Builds a clickable frame holding a LinearLayout that stacks an image holder above a TextView and
 * a VerticalLabelView, all created by initViews from the constructor. Image setters go through
 * refreshImage, which keeps the raw drawable for size queries and shows it layered with an aspect
 * helper; updateImageVisibility then hides the holder when there is no drawable. setText,
 * setOrientation and onMeasure share hasText, orientation and the recorded image size caps, and
 * each text or orientation change ends in updateVisibility, which picks the text view to show.
 * Every text, colour and size setter writes both text views.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.graphics.AspectHelper;
import com.selverel.libs.graphics.BackgroundDrawable;

import org.achartengine.view.VerticalLabelView;

/*
 a button view which shows an image above optional text.
 */
public class BarButtonView extends FrameLayout
{

    /*
     * caller-attached metadata
     */
    public Object tag;
    /**
     * Root child of this frame, bottom-centred at first; setContentGravity replaces its gravity.
     */
    LinearLayout container;
    /**
     * Holds the image and anything passed to addContent; setText and setOrientation rewrite its
     * LinearLayout params.
     */
    private FrameLayout imageContainer;
    private BannerImage image;
    private TextView textView;
    private VerticalLabelView vertiCalLabel;
    
	private static final String TAG = "BarButton";

    public BarButtonView( Context context )
    {
        super(context);
        // Field initializers have run by now, so aspectHelper exists and orientation is HORIZONTAL
        // until initViews switches it to VERTICAL.
        initViews();
    }

    
    void addContent(View v) {
    	// -2 is WRAP_CONTENT on both sides; children stack in the FrameLayout in add order, so
    	// later content draws over the image.
    	v.setLayoutParams(new FrameLayout.LayoutParams(-2,-2));
        imageContainer.addView(v);
	}


	private void initViews()
    {
        Context context = this.getContext();

        container = new LinearLayout(context);
        {
            FrameLayout.LayoutParams lplp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            lplp.setMargins(0, 0, 0, 0);
            container.setLayoutParams(lplp);
            container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            container.setPadding(0, 0, 0, 0);
        }

        //the image that appears above the text field
        image = new BannerImage(context);
        
        

        textView = new TextView(context);
        vertiCalLabel = new VerticalLabelView(context);

        imageContainer = new FrameLayout(context);
        {
            LinearLayout.LayoutParams imglp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imglp.weight = 1;
            imglp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            imageContainer.setLayoutParams(imglp);
        }
        // Must come before setOrientation below, which reads the image's FrameLayout params and
        // would fail while they are still null.
        addContent(image);

        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            vertiCalLabel.setLayoutParams(lp);
        }
       
        image.setPadding(0, 0, 0, 0);

        // Add order sets the column order: image holder first, then the horizontal text, then the
        // vertical label.
        container.addView(imageContainer);
        container.addView(textView);
        container.addView(vertiCalLabel);
        this.addView(container);

        this.setBackgroundDrawable(new BackgroundDrawable());
        this.setClickable(true);
        
        // hasText is still false here, so setOrientation centres the image holder and leaves both
        // text views hidden; updateImageVisibility then hides the empty holder.
        setOrientation(LinearLayout.VERTICAL);
        updateImageVisibility();
    }
    
    public void setContentGravity(int g){
    	container.setGravity(g);
    }

    public void setFrom(ImageView imgView, TextView textView)
    {
        // A view with no drawable passes null, which clears the image and hides its holder.
        setImageDrawable(imgView.getDrawable());
        setText(textView.getText());
    }

    public void updateImageVisibility()
    {
    	
        Drawable d = image.getDrawable();
        
        // GONE rather than INVISIBLE so the empty holder takes no space in the column.
        if (d == null)
        {
            imageContainer.setVisibility(View.GONE);
        }
        else
        {
            imageContainer.setVisibility(View.VISIBLE);
        }
    }

    boolean hasText;

    public void setText(CharSequence text)
    {
        // The params object is the one the LinearLayout holds for the holder, so the edits below
        // change it in place.
        LinearLayout.LayoutParams iclp = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
        // Null and empty are treated alike: both text views are cleared and hidden and the image
        // holder fills the whole button, centred.
        if (text == null || text.length() == 0)
        {
            hasText = false;

            textView.setText("");
            vertiCalLabel.setText("");

            textView.setVisibility(View.GONE);
            vertiCalLabel.setVisibility(View.GONE);

            iclp.width = LayoutParams.MATCH_PARENT;
            iclp.height = LayoutParams.MATCH_PARENT;
            iclp.gravity = Gravity.CENTER;
            iclp.weight = 0;

        }
        else
        {
            hasText = true;

            textView.setText(text);
            vertiCalLabel.setText(text.toString());
            textView.setVisibility(View.VISIBLE);
            vertiCalLabel.setVisibility(View.VISIBLE);

            iclp.width = LayoutParams.WRAP_CONTENT;
            iclp.height = LayoutParams.WRAP_CONTENT;
            iclp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // A holder with no children gets weight 0; with the image in it, weight 1 gives it the
            // space left after the text.
            iclp.weight = imageContainer.getChildCount() == 0 ? 0 : 1;
        }

        // Re-decides visibility by orientation, replacing what was just set; in vertical mode only
        // textView can stay visible.
        updateVisibility();
    }

    public void setTextColor(int color)
    {
        textView.setTextColor(color);
        vertiCalLabel.setTextColor(color);
    }

    public void setTextSize(float size)
    {
        textView.setTextSize(size);
        vertiCalLabel.setTextSize(size);
    }

   
    /**
     * Unlike setTextSize, takes a TypedValue unit, e.g. COMPLEX_UNIT_PX for raw pixels.
     */
    public void setTextSize2(int unit, float size){
    	textView.setTextSize(unit,size);
    	vertiCalLabel.setTextSize(unit,size);
    }

    public void setImageDrawable(Drawable d)
    {
        image.setImageDrawable(d);
        refreshImage();
    }

    public void setImageBitmap(Bitmap bm)
    {
        image.setImageBitmap(bm);
        refreshImage();
    }

    public void setImageResource(int id)
    {
        image.setImageResource(id);
        refreshImage();
    }

    Drawable imageDrawable;

    void refreshImage()
    {
        // wraps the current drawable in a layer with the background, keeping its aspect
        Drawable d = image.getDrawable();
        // Kept unwrapped so getImageWidth and getImageHeight report the source size, not that of
        // the layered result.
        imageDrawable = d;
        // Cleared first so a null drawable leaves the image empty.
        image.setImageDrawable(null);
        if (d != null)
        {
            // The aspect helper takes the drawable's intrinsic size, e.g. 200x100, before both are
            // combined into one LayerDrawable.
            aspectHelper.setSize(d.getIntrinsicWidth(),d.getIntrinsicHeight());
            LayerDrawable ld=BackgroundDrawable.combineLayers( aspectHelper, d);
            image.setImageDrawable(ld);
        }
        updateImageVisibility();
    }

    AspectHelper aspectHelper=new AspectHelper();
    
    public void setAspect(double aspect)
    {
        // Zero, negative and any ratio up to 1e-6 are rejected.
        if(aspect<=1e-6){throw new IllegalArgumentException("aspect("+aspect+") invalid value");}

        // With no drawable set the call changes nothing, so the image must be set first.
        if (image.getDrawable() != null)
        {
        	aspectHelper.setRatio(aspect);
        }
    }

    public int getImageHeight()
    {
        // 0 when no image has been set; otherwise the intrinsic height, which a Drawable reports
        // as -1 when it has none.
        return this.imageDrawable==null ? 0 : this.imageDrawable.getIntrinsicHeight();
    }

    public int getImageWidth()
    {
    	return this.imageDrawable==null ? 0 : this.imageDrawable.getIntrinsicWidth();
    }

    /*
     * not supported
     */
    void setImageHeight(int height)
    {
    	throw new RuntimeException("should never be called");
    }

    /*
     * unimplemented
     */
    public void setSize(int width, int height)
    {

    }

    /**
     * Puts a newline after every character, e.g. "ab" becomes "a\nb\n"; empty input gives an empty
     * string.
     */
    CharSequence insertNewlines(CharSequence text)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            sb.append(c);
            sb.append("\n");
        }
        return sb.toString();
    }

    CharSequence stripNewlines(CharSequence text)
    {
        // Removes every newline, so for text without newlines it undoes insertNewlines: "a\nb\n"
        // gives "ab".
        return text.toString().replace("\n", "");
    }

    public void updateVisibility()
    {
        if (textView != null && vertiCalLabel != null)
        {
            int orient = getOrientation();
            int visibility = hasText ? View.VISIBLE : View.GONE;

            // In vertical mode the later two calls decide: textView ends with the hasText
            // visibility and vertiCalLabel ends GONE.
            if (orient == LinearLayout.VERTICAL)
            {
                textView.setVisibility(View.GONE);
                vertiCalLabel.setVisibility(visibility);
                textView.setVisibility(visibility);
                vertiCalLabel.setVisibility(View.GONE);

                // The caps come from onMeasure in horizontal mode, so after a switch to vertical
                // the image stays at most its horizontal size; both are -1 until such a measure.
                if(maxImageWidth>0 && maxImageHeight>0){
	                image.setMaxWidth(maxImageWidth);
	                image.setMaxHeight(maxImageHeight);
                }

            }
            else
            {
                textView.setVisibility(visibility);
                vertiCalLabel.setVisibility(View.GONE);
            }
        }

    }
    
    
    int orientation=LinearLayout.HORIZONTAL;

    public void setOrientation(int orientation)
    {
        this.orientation=orientation;
    	
        // The container is vertical in both modes; the mode only changes gravities and which text
        // view updateVisibility shows.
        container.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) image.getLayoutParams();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;

        
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
        
        if (orientation == LinearLayout.VERTICAL)
        {
            lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }
        else
        {
            lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }
        
        lp2.gravity=lp.gravity;
        // Without text the holder is centred, as setText does for empty text.
        if(!hasText){lp2.gravity=Gravity.CENTER;}
        

        FrameLayout.LayoutParams cntrlp= (FrameLayout.LayoutParams) container.getLayoutParams();
        // The container sits bottom-centred in horizontal mode and centred in vertical mode.
        cntrlp.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        if(orientation==LinearLayout.VERTICAL){
        	cntrlp.gravity=Gravity.CENTER;
        }
        
        updateVisibility();
    }
  

    public int getOrientation()
    {
        return orientation;
    }

    /**
     * Image size caps recorded by onMeasure; -1 means none recorded yet.
     */
    int maxImageWidth = -1;
    int maxImageHeight = -1;
    
    public void measureText(){
    	// UNSPECIFIED specs give the size the text wants with no width limit; the results are kept
    	// for getTextWidth.
    	textView.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
    	textWidth=textView.getMeasuredWidth();
    	textHeight=textView.getMeasuredHeight();
    }
    
    int textWidth=0;
    int textHeight=0;
    
    /*
     * width found by the last measureText call
     */
    public int getTextWidth(){
    	return textWidth;
    }
    
    boolean unusedFlag;
    
    
    /*
     * set padding for text view
     */
    public void setTextPadding(int left,int top,int right,int bottom){
    	textView.setPadding(left, top, right, bottom);
    }
    
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The width spec passes through and 0 is an UNSPECIFIED height, so the text wraps to the
    	// given width; its params are then pinned to that size for the container's own pass.
    	textView.measure(widthMeasureSpec, 0);
    	textView.getLayoutParams().width=textView.getMeasuredWidth();
    	textView.getLayoutParams().height=textView.getMeasuredHeight();

    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	// Recorded only in horizontal mode; updateVisibility applies them as image caps in
    	// vertical mode.
    	if(image!=null && getOrientation()==LinearLayout.HORIZONTAL){
	    	maxImageWidth=image.getMeasuredWidth();
	    	maxImageHeight=image.getMeasuredHeight();
    	}
    }
}
