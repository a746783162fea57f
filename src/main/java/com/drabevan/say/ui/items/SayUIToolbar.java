/*
 * Builds a bottom toolbar from an inflated layout, colors its menu, previous, next and custom
 * buttons from the model's color identifiers, and routes their clicks to the model or the view
 * controller. Only the four-argument constructor sets the model and controller; the other
 * constructors leave the model null, so initToolbar builds nothing and the button fields stay
 * null. updateNextButton stores the toolbar state that the click handler checks before it forwards
 * a next click. isButtonAlreadyClicked keeps the last clicked id and time so repeated taps are
 * dropped.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIQuestionInterface;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelPollGraphMenuReactorModel;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;

public class SayUIToolbar extends LinearLayout {
	
	private SayUIInterface sayUIModel;
	private SayUIViewController sayUIViewControl;
	/**
	 * StateInfo as the start value means next clicks are ignored until updateNextButton or
	 * setCurrentToolbarState sets StateNext, StateSkip or StateJumpInsideQuestion.
	 */
	private ToolbarState current_toolbar_state = ToolbarState.StateInfo;
	private SayUIToolbarButton next_button;
	private SayUIToolbarButton custom_button;
	private boolean isCustomButtonActive = false;
	/**
	 * -1 stands for no click recorded yet and is replaced by the first click's id.
	 */
	private int buttonClicked = -1;
	private long buttonClickedTimestamp = 0;
	
	/**
	 * Length of the repeat-click window in milliseconds, used by isButtonAlreadyClicked.
	 */
	private final static int NR_OF_MILLIS_TO_WAIT = 2000;
	
	public SayUIToolbar(Context context) {
		super(context);
		initToolbar(context);
	}
	
	public SayUIToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initToolbar(context);
	}

	public SayUIToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initToolbar(context);
	}
	
	/**
	 * Only this constructor sets the model and controller before initToolbar, so it is the only
	 * one that produces a built toolbar.
	 */
	public SayUIToolbar(Context context, SayUIInterface model, SayUIViewController control) {
		super(context);
		sayUIModel = model;
		sayUIViewControl = control;
		initToolbar(context);
	}
	
	private void initToolbar(Context context) {
		// With no model nothing is inflated, and next_button and custom_button stay null.
		if(sayUIModel != null){
			
			// Set the orientation
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.BOTTOM);
			setBackgroundColor(android.graphics.Color.TRANSPARENT);
			
			// Set the layout parameters 
			RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(layout_params);
			
			// Create the view out of the layout-file
			LayoutInflater inflater = LayoutInflater.from(context);
			// Attaching to this view puts the inflated children inside the toolbar, which is what
			// lets the findViewById calls below find them.
			inflater.inflate(R.layout.say_ui_bottom_toolbar, this, true);
			
			// The Toolbar layout will be the main layout container
			LinearLayout btl = (LinearLayout)this.findViewById(R.id.bottom_toolbar_layout);
			btl.setBackgroundColor(sayUIModel.getColorForIdentifier("C8"));
			
			// The Left side of the Toolbar layout will be hold the Button
			LinearLayout toolbar_custom_buttons = (LinearLayout)this.findViewById(R.id.toolbar_custom_buttons);
			toolbar_custom_buttons.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
			
			// Sets the custom 'Menu'-button
			ImageButton options_button = (ImageButton)this.findViewById(R.id.option_button);
			Drawable options_icon = this.getResources().getDrawable(R.drawable.options_white);
			// Check for reactor model
			if(sayUIModel instanceof SayUIPanelPollGraphMenuReactorModel){
				// A poll graph menu model gets a back icon in the menu slot; the click still goes
				// through the menu branch of the handler.
				options_icon = this.getResources().getDrawable(R.drawable.toolbar_back);
			}
			// MULTIPLY scales the icon's pixels by the C8 color, so white areas of the icon take
			// on that color.
			options_icon.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
			options_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
			options_button.setPadding(2, 2, 2, 2);
			if(sayUIModel.isOptionButtonDisabled()){
				options_button.setImageDrawable(null);
				options_button.setOnClickListener(null);
				options_button.setVisibility(View.GONE);
				// Removing the button from the container as well as hiding it takes it out of the
				// layout entirely.
				btl.removeView(options_button);
			}
			else{
				options_button.setOnClickListener(onToolbarButtonClickListener);
				options_button.setImageDrawable(options_icon);
			}
			
			
			// Sets the 'Prev'-button
			ImageButton prev_button = (ImageButton)this.findViewById(R.id.prev_button);
			// A disabled back button has no icon and is not enabled, so it shows only its C6
			// background.
			if(sayUIModel.isBackButtonDisabled() == true){
				prev_button.setImageDrawable(null);
				prev_button.setEnabled(false);
			}
			else{
				Drawable previous_icon = this.getResources().getDrawable(R.drawable.chevron_thin_left);
				previous_icon.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
				prev_button.setImageDrawable(previous_icon);
			}
			prev_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
			prev_button.setPadding(2, 2, 2, 2);
			prev_button.setOnClickListener(onToolbarButtonClickListener);
			
			// The center of the Toolbar layout will be hold the Skip/Next Button
			next_button = (SayUIToolbarButton)this.findViewById(R.id.next_button);
			next_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C8"));
			next_button.setPadding(20, 10, 20, 10);
			next_button.setTextColor(sayUIModel.getColorForIdentifier("C5"));
			// The controller must be non-null here, which the four-argument constructor supplies.
			sayUIViewControl.setCustomFontForView(context, next_button);
			next_button.setOnClickListener(onToolbarButtonClickListener);
			
			// The optional custom button
			custom_button = (SayUIToolbarButton)this.findViewById(R.id.custom_button);
			custom_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C8"));
			custom_button.setPadding(20, 10, 20, 10);
			custom_button.setTextColor(sayUIModel.getColorForIdentifier("C5"));
			sayUIViewControl.setCustomFontForView(context, custom_button);
			custom_button.setOnClickListener(onToolbarButtonClickListener);
		}
	}
	
	/**
	 * One listener serves all four buttons and chooses the action by view id.
	 */
	private View.OnClickListener onToolbarButtonClickListener = new View.OnClickListener() {
        
		public void onClick(View v) {
			
			// The repeat check runs before either model branch, so a click is recorded even when
			// no branch acts on it.
			if (isButtonAlreadyClicked(System.currentTimeMillis(), v.getId()) == false) {
				// RE4CTOR Poll Question?	
	            if(sayUIModel instanceof SayUIQuestionInterface){	
	            	SayUIQuestionInterface questionInterface = (SayUIQuestionInterface)sayUIModel;
		            if(v.getId() == R.id.option_button){
		            	// 'Menu' button (bottom-left)
		             	questionInterface.invokeMenuButton();
		            }
		            else if(v.getId() == R.id.prev_button){
		            	// 'Previous' button (bottom-left)
		            	if(questionInterface.isBackButtonDisabled() == false){
		            		// In the question path, previous, next and custom go to the view
		            		// controller, while menu goes to the model.
		            		sayUIViewControl.invokePreviousButton();
		            	}
		            }
		            else if(v.getId() == R.id.next_button){
		            	// 'Next' button (bottom-right)
		            	if(current_toolbar_state == ToolbarState.StateNext || current_toolbar_state == ToolbarState.StateSkip || current_toolbar_state == ToolbarState.StateJumpInsideQuestion){
		            		sayUIViewControl.invokeNextButton();
		            	}
		            }
		            else if(v.getId() == R.id.custom_button){
		            	// 'Custom' button
		            	sayUIViewControl.invokeCustomButton();
		            }
	            }
	            
	            // RE4CTOR Panel Graph?
	            if(sayUIModel instanceof SayUIPanelPollGraphMenuInterface){
	            	// In the panel path every action goes to the model, and the custom button has
	            	// no case.
	            	SayUIPanelPollGraphMenuInterface panelPollGraphInterface = (SayUIPanelPollGraphMenuInterface)sayUIModel;
		            if(v.getId() == R.id.option_button){
		            	// 'Menu' button (bottom-left)
		            	panelPollGraphInterface.invokeMenuButton();
		            }
		            else if(v.getId() == R.id.prev_button){
		            	// 'Previous' button (bottom-left)
		            	if(panelPollGraphInterface.isBackButtonDisabled() == false){
		            		panelPollGraphInterface.invokePreviousButton();
		            	}
		            }
		            else if(v.getId() == R.id.next_button){
		            	// 'Next' button (bottom-right)
		            	if(current_toolbar_state == ToolbarState.StateNext || current_toolbar_state == ToolbarState.StateSkip || current_toolbar_state == ToolbarState.StateJumpInsideQuestion){
		            		panelPollGraphInterface.invokeNextButton();
		            	}
		            }
	            }
			}
        }
	};
	
	/**
	 * Returns true when the click should be dropped. Example: next clicked at 1000 ms is allowed;
	 * again at 2500 ms is 1500 ms later, so it is blocked and the time moves to 2500; again at
	 * 4000 ms is blocked too, so steady tapping keeps the block going.
	 */
	private boolean isButtonAlreadyClicked(long current_timestamp, int button_id) {
		
		// Repeated clicks are never blocked while jumping inside a question or for the options button
		if (current_toolbar_state == ToolbarState.StateJumpInsideQuestion || button_id == R.id.option_button) return false;
		
		// Block a repeated click on the same button within the wait time
		if (buttonClicked == button_id && (current_timestamp-buttonClickedTimestamp) < NR_OF_MILLIS_TO_WAIT) {
			// Moving the timestamp on a blocked click restarts the window from the latest tap.
			buttonClickedTimestamp = current_timestamp;
			return true;
		} else {
			// A different button, or the same one after the window, is recorded and allowed.
			buttonClicked = button_id;
			buttonClickedTimestamp = current_timestamp;
			return false;
		}
	}
	
	/**
	 * State is stored only when the button exists and the message is non-null; a null message
	 * leaves state, look and text unchanged.
	 */
	public void updateNextButton(String message, ToolbarState state) {
		
		if(next_button != null && message != null){
			current_toolbar_state = state;
			// StateJumpInsideQuestion matches no branch here, so only the text changes and the
			// previous colors and clickability remain.
			if(current_toolbar_state == ToolbarState.StateNext || current_toolbar_state == ToolbarState.StateSkip){
				// Set right chevron icon
				next_button.setCompoundDrawablesWithIntrinsicBounds(0,  0,  R.drawable.chevron_thin_right, 0);
				// Index 2 is the right drawable in left, top, right, bottom order, which is the
				// one just set.
				next_button.getCompoundDrawables()[2].setColorFilter(sayUIModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
				// Set background colors
				next_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C8"));
				// Set text color
				next_button.setTextColor(sayUIModel.getColorForIdentifier("C5"));
				// Set clickable
				next_button.setClickable(true);
			}
			else if(current_toolbar_state == ToolbarState.StateInfo){
				// Set background colors
				next_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
				// Set text color
				next_button.setTextColor(sayUIModel.getColorForIdentifier("C9"));
				// Remove image
				next_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				next_button.setClickable(false);
			}
			else if(current_toolbar_state == ToolbarState.StateError){
				// Set background colors
				next_button.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
				// Set text color
				next_button.setTextColor(sayUIModel.getColorForIdentifier("C9"));
				// Remove image
				next_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				next_button.setClickable(false);
			}
			
			// Set text!
			next_button.updateText(message);
		}
	}
	
	/**
	 * A non-null message shows the custom button with that text; null hides it. custom_button
	 * exists only when the model constructor was used.
	 */
	public void updateCustomButton(String message) {
		if(message != null){
			isCustomButtonActive = true;
			custom_button.setVisibility(View.VISIBLE);
			custom_button.updateText(message);
			custom_button.setClickable(true);
		}
		else{
			isCustomButtonActive = false;
			custom_button.setVisibility(View.GONE);
			custom_button.setClickable(false);
		}
	}
	
	/**
	 * Reflects the last updateCustomButton call, and is false before any call.
	 */
	public boolean isCustomButtonshowing() {
		return isCustomButtonActive;
	}
	
	public ToolbarState getCurrentToolbarState(){
		return current_toolbar_state;
	}
	
	/**
	 * Changes the state that the click handler reads without touching the next button's look,
	 * unlike updateNextButton.
	 */
	public void setCurrentToolbarState(ToolbarState state){
		current_toolbar_state = state;
	}
	
	public int getToolbarHeight(){
		// Get the bottom toolbar parameters
		LinearLayout btl = (LinearLayout)this.findViewById(R.id.bottom_toolbar_layout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btl.getLayoutParams();
		// Returns the height declared in the layout params rather than the measured height, so a
		// WRAP_CONTENT or MATCH_PARENT declaration comes back as its negative constant.
		return lp.height;
	}
	
	public enum ToolbarState {
	    StateNext,
	    StateSkip,
	    StateInfo,
	    StateError,
	    StateJumpInsideQuestion
    }
} // Class
