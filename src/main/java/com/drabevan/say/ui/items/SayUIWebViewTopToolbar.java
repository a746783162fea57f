/*
 * Builds and restyles a top toolbar for a web view screen from a SayUIWebViewReactorModel. It
 * inflates the toolbar layout and colors the bar, back button, title and optional top strip from
 * model color identifiers. The title shows the model's HTML question text, and more buttons come
 * from the inherited addButtons. Only the constructor that takes a model produces content; the
 * others leave the model null, so initToolbar returns without inflating. On a configuration change
 * the children are re-inflated and restyled, and the saved isLoading flag restores the refresh
 * button and progress bar.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIWebViewController;
import com.dorvovik.ReactorController;

public class SayUIWebViewTopToolbar extends SayUIWebViewNavigationToolbar {
    /**
     * Source of colors, question text and command targets; it stays null unless the model-taking
     * constructor ran, and all setup in initToolbar depends on it.
     */
    private SayUIWebViewReactorModel webViewSayUIModel;
    /**
     * Last loading state, kept so it can be applied again after onConfigurationChanged replaces
     * the views.
     */
    private boolean isLoading = false;


    /**
     * Click listener that responds for all the main buttons of the
     * toolbar. Differenciation on the type of button is done
     * by the id of the button.
     */
    private View.OnClickListener onToolbarButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.back_button) {

                String back_target;
                // A null target means the model has no back command, and the click then does
                // nothing, not even the orientation change.
                back_target = webViewSayUIModel.findCommandTarget("back_cmd");
                
                if (back_target != null) {
                	ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                	webViewSayUIModel.re4ctorSection.invokeTarget(back_target);
                }
             }
        }
    };


    public SayUIWebViewTopToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar(context);
    }


    public SayUIWebViewTopToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolbar(context);
    }


    public SayUIWebViewTopToolbar(Context context) {
        super(context);
        initToolbar(context);
    }

    /**
     * Constructor that initialises the toolbar with a reference to the SayUIWebViewReactorModel
     */
    public SayUIWebViewTopToolbar(Context context, SayUIWebViewReactorModel model, SayUIWebViewController control) {
        super(context);
        // Both fields must be set before initToolbar, which reads the model for colors and text
        // and the controller for the title font.
        sayUIWebViewControl = control;
        webViewSayUIModel = model;
        initToolbar(context);
    }

    /**
     * Only records the flag and leaves the views alone, unlike setLoading, so the value first
     * shows after the next onConfigurationChanged.
     */
    public void setIsLoading(boolean is_loading) {
    	isLoading = is_loading;
    }
    
    /**
     * Detects any changes in the configuration of the device initiated by the OS and change
     * toolbar layout to match the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = LayoutInflater.from(ReactorController.reactorController.getRootActivity());
        // Inflating into this view attaches the layout, so without removing the old children first
        // the toolbar would appear twice.
        this.removeAllViews();
        inflater.inflate(R.layout.say_ui_web_view_top_toolbar, this);

        // Passes reinit true so the freshly inflated views are styled and wired without inflating
        // again.
        reinitToolbar(getContext());
        
        // The saved flag is applied again to whatever refreshButton and progressBar refer to after
        // the views were rebuilt.
        setLoading(isLoading);
    }


    private void reinitToolbar(Context context) {
        initToolbar(context, true);
    }


    private void initToolbar(Context context) {
        initToolbar(context, false);
    }


    /**
     * With reinit false the layout is inflated here; with true it must already be in place. Both
     * paths then set the same layout, colors, listener and buttons.
     */
    private void initToolbar(Context context, boolean reinit) {

        if (webViewSayUIModel != null) {
            if (reinit == false) {
                LayoutInflater.from(context).inflate(R.layout.say_ui_web_view_top_toolbar, this, true);
            }
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.TOP);
            // A weight sum of zero or less makes LinearLayout use the total of its children's
            // weights.
            this.setWeightSum(0.0f);
            this.setBackgroundColor(Color.TRANSPARENT);

            // These params expect a RelativeLayout parent: full width, content height, pinned to
            // the top.
            RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.setLayoutParams(layoutParams);

            LinearLayout btl = (LinearLayout)this.findViewById(R.id.web_view_top_toolbar_layout);
            btl.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C3"));
            ImageButton back_button = (ImageButton)this.findViewById(R.id.back_button);
            Drawable back_button_icon = getResources().getDrawable(R.drawable.chevron_back_x);
            back_button_icon.setColorFilter(webViewSayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
            back_button.setImageDrawable(back_button_icon);
    
            back_button.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            back_button.setOnClickListener(onToolbarButtonClickListener);
            
            TextView tv = (TextView)this.findViewById(R.id.top_text);
            tv.setText(webViewSayUIModel.getHtmlQuestionText());
            tv.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            tv.setTextColor(webViewSayUIModel.getColorForIdentifier("C2"));
            sayUIWebViewControl.setCustomFontForView(context, tv);

            // top_view is optional, so layouts that lack it still work.
            View top_view = (View)this.findViewById(R.id.top_view);
            if (top_view != null)
            	top_view.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            
            addButtons(webViewSayUIModel);
        }
    }

    @Override
    public int getToolbarHeight() {
        // Returns the height from the layout params, which is pixels only for a fixed height;
        // wrap_content gives -2 and match_parent gives -1.
        LinearLayout btl = (LinearLayout)this.findViewById(R.id.bottom_toolbar_layout);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btl.getLayoutParams();

        return lp.height;
    }
    
    /**
     * Hides the refresh button while loading and shows the progress bar, and the reverse
     * otherwise; either view may be null and is then skipped.
     */
    public void setLoading(boolean is_loading) {
    	isLoading = is_loading;
        if (is_loading == true) {
        	if (refreshButton != null)
        		refreshButton.setVisibility(GONE);
			if (progressBar != null)
				progressBar.setVisibility(VISIBLE);
        }
        else {
        	if (refreshButton != null)
        		refreshButton.setVisibility(VISIBLE);
			if (progressBar != null)
				progressBar.setVisibility(GONE);
        }
    }
}
