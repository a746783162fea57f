/*
 * Shows a question with a horizontal slider whose positions map onto a list of choices, with a
 * label or icon that follows the thumb. The slider range is the choice count times
 * INCREASE_SLIDER_MAX_BY, so each choice owns a band of 30 progress units. initViews builds the
 * views, then setInitialLayout places the thumb from any stored answer. Every progress change
 * stores the raw progress in sliderQuestionIndex, refreshes the toolbar through validateAnswer and
 * moves the label through validateSlider. getAnswer turns that progress back into a choice id, and
 * -1 means nothing is chosen yet.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUISliderMessageInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.content.MenuItem;

import java.util.List;

public class SayUISliderMessageViewController extends SayUIViewController implements SeekBar.OnSeekBarChangeListener{

    /**
     * Progress units per choice: 4 choices give a slider max of 120, and progress 0 to 29 selects
     * choice 0, 30 to 59 selects choice 1, and so on.
     */
    private static final int INCREASE_SLIDER_MAX_BY = 30;

	private ImageView imageviewTop;
	private TextView textviewTop;
	private View viewTop;	
	private int screenWidth;
	private SeekBar seekBar;
	public SayUISliderMessageInterface sliderMessageModel;
	
	private List<String> choiceListString;
	private List<MenuItem> choiceList;
	/**
	 * Holds the raw slider progress, not a list index, once the thumb has moved; -1 marks no
	 * selection, which hides the label, drives the toolbar state and makes getAnswer return null.
	 */
	public int sliderQuestionIndex = -1;
	
	/**
	 * Largest line count seen across all choice labels, measured after layout; shorter labels are
	 * padded up to it so the label keeps one height.
	 */
	private int topTextNrOFLines = 0;


    public SayUISliderMessageViewController(Context ctx) {
    	super(ctx);
    	initViews(ctx, null);
    }
    
    public SayUISliderMessageViewController(Context ctx, AttributeSet attrs){
    	super(ctx,attrs);
    	initViews(ctx, attrs);
    }
    
    public SayUISliderMessageViewController(Context ctx, AttributeSet attrs, int defStyle){
    	super(ctx, attrs, defStyle);
    	initViews(ctx, attrs);
    }
    
	/**
	 * Reads both choice lists before initViews, because setInitialLayout and validateSlider use
	 * them.
	 */
	public SayUISliderMessageViewController(Context ctx,SayUISliderMessageInterface slidermessage_model) {
		super(ctx);
		this.sliderMessageModel = slidermessage_model;
		this.choiceListString = this.sliderMessageModel.getChoiceListString();
		this.choiceList = this.sliderMessageModel.getChoiceList();
		initViews(ctx, null);
	}
	
	/**
	 * Maps progress linearly onto the thumb's x pixel inside the seekbar, insetting each end by
	 * twice its padding. Example: left 0, right 500 and padding 10 on both sides give 20..480, so
	 * progress 75 of max 150 yields 460*75/150+20 = 250.
	 */
	private int getSliderPosition(){
		int right = (int) (seekBar.getRight() - seekBar.getPaddingRight() * 2);
		int left = (int) (seekBar.getLeft() + seekBar.getPaddingLeft() * 2);
		int progress = seekBar.getProgress();
		int max = seekBar.getMax();
		int x_pos = (right - left) * progress / max + left;
		return x_pos;
	}
	
    private void initViews(Context ctx, AttributeSet attrs){
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        // The screen width sizes the floating label to a third of the screen and bounds where it
        // can be placed.
        screenWidth = dm.widthPixels;
        
		rootView = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(sliderMessageModel.getColorForIdentifier("C5"));

        // Icons-only mode inflates a layout with image views at both ends and above the thumb;
        // otherwise a layout with text labels is used.
        if(sliderMessageModel.displayChoiceIconsOnly()){
            LayoutInflater.from(ctx).inflate(R.layout.say_ui_slider_icon_only_layout, rootView);
        } else {
            LayoutInflater.from(ctx).inflate(R.layout.say_ui_slider_message_layout, rootView);
        }
        
        LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.text_layout);
		TextView txt_view = getQuestionTextView(ctx, sliderMessageModel.getHtmlQuestionText(), sliderMessageModel.getColorForIdentifier("C2"));
		// Adds 20dp on the left and 15dp on the right to whatever padding getQuestionTextView
		// already set.
		txt_view.setPadding(getDpInPx(ctx,20) + txt_view.getPaddingLeft(), txt_view.getPaddingTop(), getDpInPx(ctx,15) + txt_view.getPaddingRight(), txt_view.getPaddingBottom());
		ll.addView(txt_view, 0);

        // When the model has a question image, it goes directly under the question text at index
        // 1.
        if(sliderMessageModel.getQuestionImage(ctx) != null){
            ll.addView(getImageView(ctx), 1);
        }
        
        // Setup bottom slider
        seekBar = (SeekBar)rootView.findViewById(R.id.slider1);
		seekBar.setOnSeekBarChangeListener(this);

		Drawable slider_style_drawable = ctx.getResources().getDrawable(R.drawable.slider_thumb);
        // MULTIPLY tints the thumb drawable with color C7.
        slider_style_drawable.setColorFilter(new PorterDuffColorFilter(sliderMessageModel.getColorForIdentifier("C7"), PorterDuff.Mode.MULTIPLY));
        seekBar.setThumb(slider_style_drawable);
        
        // Both gradient stops are C9, so the track is a flat C9 bar.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , new int[] {sliderMessageModel.getColorForIdentifier("C9"),sliderMessageModel.getColorForIdentifier("C9")});  
        seekBar.setProgressDrawable(gd);
		
        // The floating label is a third of the screen wide; validateSlider uses the same width
        // when clamping its position.
        LinearLayout.LayoutParams textview_ll = new LinearLayout.LayoutParams(screenWidth/3,ViewGroup.LayoutParams.WRAP_CONTENT);

        // viewTop is a spacer whose width validateSlider sets to push the label along under the
        // thumb.
        viewTop = rootView.findViewById(R.id.view_top);
        
        if(sliderMessageModel.displayChoiceIconsOnly()){

            ImageView imageview_left = (ImageView)rootView.findViewById(R.id.imageview_left);
            ImageView imageview_right = (ImageView)rootView.findViewById(R.id.imageview_right);

            imageview_left.setImageBitmap(sliderMessageModel.getSliderLeftImage());
            imageview_right.setImageBitmap(sliderMessageModel.getSliderRightImage());
            
            imageviewTop = (ImageView)rootView.findViewById(R.id.imageview_current);
            
        } else {
            textviewTop = (TextView)rootView.findViewById(R.id.textview_top);
            
            int color_C9 = sliderMessageModel.getColorForIdentifier("C9");
            
            TextView textview_left = (TextView)rootView.findViewById(R.id.textview_left);
            TextView textview_right = (TextView)rootView.findViewById(R.id.textview_right);
            
            setCustomFontForView(ctx, textviewTop);
            setCustomFontForView(ctx, textview_left);
            setCustomFontForView(ctx, textview_right);
            
            textviewTop.setLayoutParams(textview_ll);
            textviewTop.setTextSize(16);
            textviewTop.setTextColor(color_C9);
            
            textview_left.setTextSize(16);
            textview_right.setTextSize(16);
            
            textview_left.setText(sliderMessageModel.getSliderLeftLabel());
            textview_right.setText(sliderMessageModel.getSliderRightLabel());
            
            textview_left.setTextColor(color_C9);
            textview_right.setTextColor(color_C9);
            
            // The maximum line count is measured only in text mode, since textviewTop is assigned
            // only in this branch.
            validateTextViewMaxNrOfLines();
        }
        
    	int num_of_choices = sliderMessageModel.getNumOfChoices();
    	// The max is set before setInitialLayout, which computes progress on the same scale.
    	seekBar.setMax(num_of_choices * INCREASE_SLIDER_MAX_BY);

		rootView.addView(getBottomToolbar(ctx));
		
	    setInitialLayout();
		
	}
	
	/**
	 * With a stored answer n, the thumb goes to the middle of band n. Without one, it goes to the
	 * centre of the whole range, and the label or icon stays hidden until the user moves it.
	 */
	private void setInitialLayout(){
		int num_of_choices = sliderMessageModel.getNumOfChoices();
		
		int init_answer = sliderMessageModel.setInitialIntValueFromAnswerPacket();
		
		if(init_answer >= 0)
		{
			// Middle of the answer's band: n = 2 gives 2*30 + 15 = 75.
			int here = init_answer * INCREASE_SLIDER_MAX_BY + INCREASE_SLIDER_MAX_BY / 2;
			
			seekBar.setProgress(here);
			
			validateSlider(here);
		} 
		else 
		{
			// With 5 choices this is 5*30/2 = 75, the middle of band 2.
			int set_slider_where = num_of_choices * INCREASE_SLIDER_MAX_BY / 2;      
			seekBar.setProgress(set_slider_where);
			validateSlider(set_slider_where);
			// setProgress can report the change through onProgressChanged, which stores the
			// progress here; resetting to -1 keeps the question unanswered.
			sliderQuestionIndex = -1;
			
			if(sliderQuestionIndex == -1){
				LinearLayout textview_top_ll = (LinearLayout)rootView.findViewById(R.id.top_text_layout);
				textview_top_ll.setVisibility(View.INVISIBLE);
				
				if(imageviewTop != null)
					imageviewTop.setVisibility(View.INVISIBLE);
			}			
		}
		
		// The toolbar is refreshed last so it reflects the final selection state.
		validateAnswer();
	}
	
	private void validateTextViewMaxNrOfLines(){
		// Posted so it runs after layout, when getLineCount reflects the label's fixed width. Each
		// choice is set in turn while the view is hidden to record the tallest label, then the
		// view is shown again.
		textviewTop.post(new Runnable() {
            public void run() {
        		textviewTop.setVisibility(View.INVISIBLE);
				for(int i = 0; i  < choiceListString.size(); i++){
					textviewTop.setText(choiceListString.get(i));
					if(topTextNrOFLines <  textviewTop.getLineCount()){
						topTextNrOFLines = textviewTop.getLineCount();
					}
				}
        		textviewTop.setVisibility(View.VISIBLE);
            }
        });
	}
	
	/**
	* Change locations, images and text on the slider according to current slider progress.
	**/
	
	private void validateSlider(final int progress){
		if(choiceListString == null || choiceListString.size() == 0)
			return;
		
		// Image 
		if(sliderMessageModel.displayChoiceIconsOnly()){
			// Icons-only mode swaps in the bitmap for the current band and shows it only once a
			// selection exists.
			int index = getIndexFromProgress(progress);
			imageviewTop.setImageBitmap(sliderMessageModel.getSliderImageForIndex(index));
			if(!imageviewTop.isShown() && sliderQuestionIndex >= 0){
				imageviewTop.setVisibility(View.VISIBLE);
			}
		} 
		// Text
		else {

			// Posted so the seekbar and label bounds are measured before the label is placed.
			textviewTop.post(new Runnable() {
	            public void run() {
	    			LinearLayout textview_top_ll = (LinearLayout)rootView.findViewById(R.id.top_text_layout);
	
					// The label row becomes visible only after a selection exists.
					if(!textview_top_ll.isShown() && sliderQuestionIndex >= 0){
						textview_top_ll.setVisibility(View.VISIBLE);
					}

	    			int index = getIndexFromProgress(progress);
	    			 
	    			textviewTop.setText(choiceListString.get(index));
	    			// Shorter labels get leading newlines until they reach topTextNrOFLines. The
	    			// padded string is written back to choiceListString, so later visits reuse it
	    			// without padding again.
	    			if(textviewTop.getLineCount() < topTextNrOFLines){
	    				for(int i = 0; i < topTextNrOFLines - textviewTop.getLineCount(); i++){
	    					choiceListString.set(index, "\n" + choiceListString.get(index));
	    				}
	    				textviewTop.setText(choiceListString.get(index));
	    			}
	    			// Centres the label on the thumb, then clamps it to end no further right than
	    			// the seekbar's inner right edge and to start no further left than 0. Example:
	    			// a 900px screen gives a 300px label, and a thumb at 250 gives 250 - 150 =
	    			// 100.
	    			int put_text_here = getSliderPosition() - screenWidth/3/2;
					if(put_text_here + screenWidth/3 > seekBar.getRight() - seekBar.getPaddingRight()){
						put_text_here = seekBar.getRight() - seekBar.getPaddingRight() - screenWidth/3;
					}
					if(put_text_here < 0)
						put_text_here = 0;
					
					// The offset becomes the width of the spacer viewTop, which shifts the label
					// right by that many pixels.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(put_text_here,ViewGroup.LayoutParams.WRAP_CONTENT);
					viewTop.setLayoutParams(lp);
	            }
	        });
		}
		
	}
	

	
	/**
	* Overriding SayUIViewController getAnswer which will return the id of the
	* selected choice according to slider progress as int, or null if nothing is selected.
	**/
	
	@Override
	public Object getAnswer() {
		// sliderQuestionIndex holds progress, so it is resolved through getAnswerIdFromProgress.
		return sliderQuestionIndex >= 0 ? getAnswerIdFromProgress(sliderQuestionIndex) : null;
	}

	
	/**
	* Updates the toolbar according to if answer can be given or not.
	* 
	* return false if answer not valid
	* return true if answer is valid and can be sent
	**/
	
	public boolean validateAnswer() {
		
		// Stays false when there is no toolbar.
		boolean ret_and_can_be_sent = false;
		
		if (toolbar != null) {
			String alert = sliderMessageModel.getToolbarText("NEXT");
			SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;
			
			// A selection shows NEXT, and an optional question with no selection shows SKIP; both
			// can be sent. Otherwise the model's validation chooses between NEXT and its error
			// text, and the result stays false.
			if(sliderQuestionIndex >= 0){
				toolbar.updateNextButton(alert, state);
				
				ret_and_can_be_sent = true;
			} else if(sliderMessageModel.isOptionalResponse()){
				alert = sliderMessageModel.getToolbarText("SKIP");
				state = SayUIToolbar.ToolbarState.StateSkip;
		 		toolbar.updateNextButton(alert, state);
		 		
		 		ret_and_can_be_sent = true;		 		
			} else {
				if(sliderMessageModel.validateAnswer()==false){
					alert = sliderMessageModel.getValidationErrorString();
					state = SayUIToolbar.ToolbarState.StateInfo;
				}
				
				toolbar.updateNextButton(alert, state);
			}
		}
		return ret_and_can_be_sent;
	}
	
	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
	}
		
	@Override
	public SayUIInterface getModel() {
		return sliderMessageModel;
	}
	
	/**
	 * Converts progress to a choice index, clamped to the last choice: with 4 choices, progress
	 * 120 gives 4, clamped to 3. Returns -1 when there is no list.
	 */
	public int getIndexFromProgress(int progress){
		int index = -1;
		
		if( choiceListString == null){
			index = -1;
		} else {
			index = progress/INCREASE_SLIDER_MAX_BY;
	
			if(index > choiceListString.size()-1)
				index = choiceListString.size()-1;
		}
		return index;
	}
	
	/**
	 * Resolves progress to the chosen MenuItem's objectId parsed as an int. A non-numeric id falls
	 * back to the 1-based position, so band 2 gives 3. Returns -1 when there is no list.
	 */
	public int getAnswerIdFromProgress(int progress){
		int i = -1;

		if(choiceList == null){
			i = -1;
		} else {
			int index = progress/INCREASE_SLIDER_MAX_BY;
	
			if(index > choiceList.size()-1)
				index = choiceList.size()-1;
			
			String selected_choice_id = choiceList.get(index).objectId;
			
			try {
				i = Integer.parseInt(selected_choice_id);
			} catch (NumberFormatException nfe){
				nfe.printStackTrace();
				i = index+1;
			}
		}
		
		return i;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Stores the raw progress, then updates the toolbar before moving the label.
		sliderQuestionIndex = progress;
		
		validateAnswer();
		validateSlider(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

    
}
