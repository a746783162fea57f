/*
 * Builds a top title bar from an inflated layout with a back button, a title and an optional check
 * button on the right, colored from the model's color identifiers. The title comes from whichever
 * listed reactor model type the model is. A back click looks up the "back_cmd" command on the
 * model's displayable content object and invokes its target through the model's section. The
 * custom button is set up only when both a command and a listener are given, and
 * setCustomButtonVisibility acts only in that case.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIAboutReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIFormReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISettingsMenuReactorModel;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelContactMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqItemReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelHelpMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelProfileMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelRewardReactorModel;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;

public class SayUITopTitlebar extends LinearLayout {
	
	private SayUIInterface sayUIModel;
	private SayUIViewController sayUIViewController;
	private String customCommand;
	private View.OnClickListener customClickListener;
	private ImageButton customButton;
	
	public SayUITopTitlebar(Context context, SayUIInterface new_model, SayUIViewController new_controller, String custom_command, View.OnClickListener custom_clicklistener ) {
		super(context);
		sayUIModel = new_model;
		sayUIViewController = new_controller;
		customCommand = custom_command;
		customClickListener = custom_clicklistener;
		initTitlebar(context);
	}
	
	private void initTitlebar(Context context){
		// A null model leaves the bar empty and customButton null.
		if (sayUIModel != null){
			// Set the orientation
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.TOP);
			// A weight sum of 1 makes child layout weights share the width as fractions of 1.
			setWeightSum(1);
			setBackgroundColor(android.graphics.Color.TRANSPARENT);
			
			
			// Set the layout parameters 
			RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			setLayoutParams(layout_params);
			
			// Create the view out of the layout-file
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.say_ui_top_titlebar, this, true);
			
			// The Titlebar layout will be the main layout container
			LinearLayout btl = (LinearLayout)this.findViewById(R.id.top_title_bar);
			btl.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
			
			// The 'back'-button of the titlebar
			ImageButton prev_button = (ImageButton)this.findViewById(R.id.top_title_bar_button);
			Drawable previous_icon = this.getResources().getDrawable(R.drawable.chevron_small_left);
			previous_icon.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
			prev_button.setImageDrawable(previous_icon);
			prev_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
			prev_button.setPadding(2, 2, 2, 2);
			prev_button.setOnClickListener(onTopTitleBarButtonClickListener);
			
			// The Center of the Titlebar layout will be hold the Titlebar descriptor text
			TextView title_text = (TextView)this.findViewById(R.id.top_title_bar_title);
			title_text.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
			// Stays empty when the model is none of the types below.
			String title_string = "";
			// Set the various types of content objects
			if(sayUIModel instanceof SayUISettingsMenuReactorModel) title_string = ((SayUISettingsMenuReactorModel) sayUIModel).getTitleText();
			if(sayUIModel instanceof SayUIAboutReactorModel) title_string = ((SayUIAboutReactorModel)sayUIModel).getTitleText(context);
			if(sayUIModel instanceof SayUIPanelRewardReactorModel) title_string = ((SayUIPanelRewardReactorModel)sayUIModel).getTitleText(context);
			if(sayUIModel instanceof SayUIPanelProfileMenuReactorModel) title_string = ((SayUIPanelProfileMenuReactorModel)sayUIModel).getTitleText(context);
			if(sayUIModel instanceof SayUIPanelHelpMenuReactorModel) title_string = ((SayUIPanelHelpMenuReactorModel)sayUIModel).getTitleText();
			if(sayUIModel instanceof SayUIPanelFaqMenuReactorModel) title_string = ((SayUIPanelFaqMenuReactorModel)sayUIModel).getTitleText();
			if(sayUIModel instanceof SayUIPanelFaqItemReactorModel) title_string = ((SayUIPanelFaqItemReactorModel)sayUIModel).getTitleText(context);
			if(sayUIModel instanceof SayUIPanelContactMenuReactorModel) title_string = ((SayUIPanelContactMenuReactorModel)sayUIModel).getTitleText();
			if(sayUIModel instanceof SayUIFormReactorModel) title_string = ((SayUIFormReactorModel)sayUIModel).getTitleText();
			
			title_text.setText(title_string);
			title_text.setTextColor(sayUIModel.getColorForIdentifier("C8"));
			sayUIViewController.setCustomFontForView(context, title_text);
			
			// The optional 'custom' button on the right of the titlebar
			if(customCommand != null && customClickListener != null){
				// customButton is fetched only here; without both a command and a listener it
				// stays null, and the layout's own button is left as inflated.
				customButton = (ImageButton)this.findViewById(R.id.top_title_bar_button_custom);
				Drawable custom_icon = this.getResources().getDrawable(R.drawable.check);
				custom_icon.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
				customButton.setImageDrawable(custom_icon);
				customButton.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
				customButton.setPadding(2, 2, 2, 2);
				// Clicks on this button go straight to the caller's listener, not through this
				// class.
				customButton.setOnClickListener(customClickListener);
			}
		}
	}
	
	public void setCustomButtonVisibility(boolean isShown){
		// Does nothing when the custom button was never set up.
		if(customButton != null){
			if(isShown == true){
				customButton.setVisibility(View.VISIBLE);
			}
			else{
				customButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Back button handler; it does nothing unless the model is a SayUIReactorModel and a
	 * "back_cmd" target is found.
	 */
	private View.OnClickListener onTopTitleBarButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// back button
			if (sayUIModel instanceof SayUIReactorModel) {
				String target = findCommandTarget("back_cmd");
				if (target != null) {
					((SayUIReactorModel) sayUIModel).re4ctorSection.invokeTarget(target);
				}
			}

		}
	};
	
	/**
	 * Searches the parallel arrays commandIds and commandTargets and returns the target at the
	 * first matching index. Example: ids {"x", "back_cmd"} with targets {"a", "b"} gives "b".
	 * Returns null when the model is not a reactor model, the content is not displayable, or no id
	 * matches.
	 */
	private String findCommandTarget(String command) {
		if (sayUIModel instanceof SayUIReactorModel) {
			ContentObject cobj = ((SayUIReactorModel)sayUIModel).contentObject;
			if (cobj instanceof DisplayableObject) {
				DisplayableObject disp_obj = (DisplayableObject)cobj;
				for (int i=0; i<disp_obj.commandIds.length; i++) {
					// equals is called on the array element, so every id checked before a match
					// must be non-null, and commandTargets must be at least as long as commandIds.
					if (disp_obj.commandIds[i].equals(command)) return disp_obj.commandTargets[i];
				}
			}
		}
		
		return null;
	}
}
