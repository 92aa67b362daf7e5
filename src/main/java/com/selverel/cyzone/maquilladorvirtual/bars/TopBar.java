/*
 * Wires the three top-bar buttons to a listener. Each click reports a screen event with its own
 * number to AnalyticsTracker, then forwards to the matching listener method if the listener is
 * still reachable. The display-products label gets a bold typeface and a text shadow taken from
 * resources. The switch-camera button can be hidden and disabled from outside.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;

import java.lang.ref.WeakReference;

public class TopBar {
    
    /** App specific definitions **/
    
    // Listener
    
    public interface TopBarListener {
        
        public void onDisplayProducts();
        
        public void onSwitchCamera();
        
        public void onReset();
    }
    
    /** Members variables **/
    
    // Listener
    
    private final WeakReference<TopBarListener> listener;
    
    // Views
    
    private final View topBarContainer;
    
    private final TextView displayProductsButton;

    private final ImageView switchCameraButton;

    private final ImageView closeButton;

    
    /** Constructor **/
    
    public TopBar( final View mainView, final TopBarListener externalListener ) {
        // Listener
        
        listener = new WeakReference<TopBarListener>( externalListener );
        
        // Views
        
        topBarContainer = mainView.findViewById( R.id.mv_top_bar_container );
        // These casts require the views with these ids to be an ImageView, a TextView and an
        // ImageView; otherwise construction throws ClassCastException.
        closeButton = (ImageView) mainView.findViewById( R.id.mv_top_bar_close_button );
        displayProductsButton = (TextView) mainView.findViewById( R.id.mv_top_bar_display_products_button );
        switchCameraButton = (ImageView) mainView.findViewById( R.id.mv_top_bar_switch_camera_button);
        
        // Display products button
        
        displayProductsButton.setTypeface( FontProvider.getBoldTypeface( displayProductsButton.getContext() ) );

        // The arguments are blur radius, x offset, y offset and colour. The dimension values are
        // converted to whole pixels.
        displayProductsButton.setShadowLayer(
                mainView.getResources().getDimensionPixelSize( R.dimen.mv_top_bar_display_products_text_shadow_blur_radius ),
                mainView.getResources().getDimensionPixelSize( R.dimen.mv_top_bar_display_products_text_shadow_x_offset ),
                mainView.getResources().getDimensionPixelSize( R.dimen.mv_top_bar_display_products_text_shadow_y_offset ),
                mainView.getResources().getColor( R.color.mv_top_bar_display_products_text_shadow_color ) );
        
        // Button interactions

        closeButton.setClickable( true );

        // The close button maps to onReset, not to a separate close callback.
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Tracking runs before the listener is called, so the event is recorded even when
                // no listener is left to receive it.
                AnalyticsTracker.trackScreenEvent( AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_TOP_MENU,
                        2 );


                onCloseClicked();
            }
        } );
        
        displayProductsButton.setClickable( true );
        
        displayProductsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View arg0 ) {
                AnalyticsTracker.trackScreenEvent( AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_TOP_MENU,
                        1 );

                onDisplayProductsClicked();
            }
        } );

        switchCameraButton.setClickable( true );

        switchCameraButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                AnalyticsTracker.trackScreenEvent( AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_TOP_MENU,
                        3 );

                onSwitchCameraClicked();
            }
        } );
    }
    
    /** Purely internal **/
    
    private void onCloseClicked() {
        
        // The listener is held weakly, so the caller must keep its own strong reference. Otherwise
        // clicks are only tracked.
        final TopBarListener externalListener = listener.get();
        
        if ( externalListener != null ) {
            
            externalListener.onReset();
        }
    }
    
    private void onDisplayProductsClicked() {
        
        final TopBarListener externalListener = listener.get();
        
        if ( externalListener != null ) {
            
            externalListener.onDisplayProducts();
        }       
    }
    
    private void onSwitchCameraClicked() {
        
        final TopBarListener externalListener = listener.get();
        
        if ( externalListener != null ) {
            
            externalListener.onSwitchCamera();
        }       
    }
    
    /**
     * INVISIBLE keeps the button's layout space so neighbouring views do not shift. Disabling it
     * stops clicks while it is hidden.
     */
    public void setSwitchCameraHidden( boolean hidden ) {
        
        if ( hidden ) {
            
            switchCameraButton.setVisibility( View.INVISIBLE );
            switchCameraButton.setEnabled(false);
        }
        else {
            
            switchCameraButton.setVisibility( View.VISIBLE );
            switchCameraButton.setEnabled(true);
        }
    }
}
