/*
 * Shows a question with a single text field and keeps the toolbar in step with what is typed.
 * initViews picks a numeric or text layout by model type, prefills the field from any stored
 * answer, applies length, type and decimal limits in setConstraints, and re-validates on every
 * text change. The answer is the field's current text. Focus is taken after the screen appears and
 * dropped before it leaves, and each change is also passed to the model.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUINumericInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.ui.DecimalInputFilter;

public class SayUITextInputViewController extends SayUIViewController {

    public SayUITextInputInterface textInputModel;
    
    private EditText inputView;

    public SayUITextInputViewController(Context ctx, SayUITextInputInterface textinput_model) {
    	super(ctx);
    	textInputModel = textinput_model;
    	initViews(ctx, null);
    }
    
    public SayUITextInputViewController(Context ctx){
    	super(ctx);
    	initViews(ctx, null);
    }

    public SayUITextInputViewController(Context ctx, AttributeSet attrs){
    	super(ctx,attrs);
    	initViews(ctx, attrs);
    }
    
    public SayUITextInputViewController(Context ctx, AttributeSet attrs, int defStyle){
    	super(ctx, attrs, defStyle);
    	initViews(ctx, attrs);
    }

    private void initViews(Context ctx, AttributeSet attrs){

    	// The toolbar is created before rootView exists but added as its last child, after the
    	// inflated content.
    	View tb = getBottomToolbar(ctx);

	    rootView = new RelativeLayout(ctx);
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(textInputModel.getColorForIdentifier("C5"));
	    
    	// Numeric models get their own layout; the same check later decides the text color and
    	// whether a bordered background is drawn.
    	if(textInputModel instanceof SayUINumericInputReactorModel){
    		LayoutInflater.from(ctx).inflate(R.layout.say_ui_open_numeric_layout, rootView);
    	} else {
    		LayoutInflater.from(ctx).inflate(R.layout.say_ui_open_text_layout, rootView);
    	}
    	
        LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.text_layout);
		TextView txt_view = getQuestionTextView(ctx, textInputModel.getHtmlQuestionText(), textInputModel.getColorForIdentifier("C2"));
		ll.addView(txt_view, 0);
		
		inputView = (EditText) rootView.findViewById(R.id.text_input);
		setCustomFontForView(ctx, inputView);
		
		if(textInputModel instanceof SayUINumericInputReactorModel){
			inputView.setTextColor(textInputModel.getColorForIdentifier("C2"));
		}
		
		// The field is prefilled before the watcher is attached, so the stored text does not
		// trigger validateAnswer; validation runs once at the end instead.
		inputView.setText(textInputModel.setInitialValueFromAnswerPacket());
        inputView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				validateAnswer();
			}
		});
        
        // Enter is consumed while the field is empty, so it has no effect there; with text present
        // the key passes on to default handling.
        inputView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (inputView.getText().toString().equals("")))
				{
					return true;
				}
				return false;
			}
		});

		setConstraints();
		
		// Non-numeric fields get a stroke of width 1 in C6 over a white fill.
		if(textInputModel instanceof SayUINumericInputReactorModel == false)
			setGradientColorsWithStroke( inputView, 1, textInputModel.getColorForIdentifier("C6"), Color.WHITE);
		
		rootView.addView(tb);

		validateAnswer();
    }

    /**
     * An optional, empty field shows SKIP. Otherwise the model checks the text: valid text shows
     * NEXT, and invalid text shows the model's error string in the info state.
     */
    public void validateAnswer() {
		String alert = textInputModel.getToolbarText("NEXT");
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;
        
		if(textInputModel.isOptionalResponse() && inputView.getText().toString().equals("")){
			alert = textInputModel.getToolbarText("SKIP");
			state = SayUIToolbar.ToolbarState.StateSkip;
	 		toolbar.updateNextButton(alert, state);
		} else {
	        if(textInputModel.validateAnswer(inputView.getText().toString())==false){
	        	alert = textInputModel.getValidationErrorString();
	        	state = SayUIToolbar.ToolbarState.StateInfo;
	        }
	        
	        toolbar.updateNextButton(alert, state);
		}
    }
    
    /**
     * Rules apply in order, and a later setInputType replaces an earlier one: a field that is both
     * numbers-only and a phone number ends as phone input, and a decimal field ends as number or
     * decimal-number input.
     */
    public void setConstraints() {
    	if (textInputModel.getInputMaxSize() >= 0  && textInputModel.isDecimalField() == false && textInputModel.isNumericField() == false) {
            InputFilter[] FilterArray = new InputFilter[1];
            // The limit is the model's max size plus one, so a max of 10 admits 11 characters. It
            // applies only to fields that are neither decimal nor numeric.
            FilterArray[0] = new InputFilter.LengthFilter(textInputModel.getInputMaxSize() + 1);
            inputView.setFilters(FilterArray);
   		}

    	if (textInputModel.acceptNumbersOnly())
    	{
			inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
    	}

    	if (textInputModel.isPasswordField())
    		inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());

    	if (textInputModel.isPhoneNumber())
    		inputView.setInputType(InputType.TYPE_CLASS_PHONE);
	    
	    if (textInputModel.isDecimalField()) {
	    	int decimal_places_allowed = textInputModel.getDecimalPlacesAllowed();
	    	// With places allowed, DecimalInputFilter replaces any earlier filters and the
	    	// keyboard accepts a decimal point; with 0 or fewer places, only whole numbers can be
	    	// typed.
	    	if (decimal_places_allowed > 0) {
	    		InputFilter[] FilterArray = new InputFilter[1];
	    		FilterArray[0] = new DecimalInputFilter(decimal_places_allowed);
	    		inputView.setFilters(FilterArray);
	    		inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); // Change input for decimal input only
	    	} else {
	    		inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	}
	    }
    }
    
    private String getAnswerText() {
    	// Looks up the field by id, which is the same view held in inputView.
    	return ((EditText) rootView.findViewById(R.id.text_input)).getText().toString();
    }
    
    @Override
    public Object getAnswer() {
    	return getAnswerText();
    }
    
    @Override
	public SayUIInterface getModel() {
		return textInputModel;
	}
    
	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		// Drops focus from the field, then lets the model release its own focus handling for it.
		inputView.clearFocus();
		textInputModel.clearFocus(inputView);
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
        // Focus is requested only for an enabled field, after the view has appeared, and the model
        // is told as well.
        if (inputView.isEnabled()) {
        	inputView.setFocusableInTouchMode(true);
        	inputView.requestFocus();
          	textInputModel.requestFocus(inputView);
        }
	}

}
