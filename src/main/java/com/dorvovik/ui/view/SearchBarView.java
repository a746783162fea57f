/*
 * A horizontal search bar: an edit field that takes the free width and a "Done" button at its
 * natural size. The inner edit field draws a clear icon at its right end and empties its text when
 * a touch is released over that icon. searchString is kept only through its own setter and getter;
 * nothing here copies it to or from the field.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorvovik.ui.controller.Re4ctorViewController;

public class SearchBarView extends LinearLayout
{
	EditText editTextView;
	Button cancelButton;

	String searchString = "";
	
	public SearchBarView(Context context)
  {
	  super(context);
		
  	this.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// With weight 1 the field takes whatever width the button leaves over.
		p.weight = 1;
  	p.gravity = Gravity.FILL;
  	
  	editTextView = new SearchEditTextView(getContext());
  	editTextView.setHint("Search");
  	editTextView.setLayoutParams(p);
  	editTextView.setId(Re4ctorViewController.getNextUniqueViewId());
  	editTextView.setSingleLine();
  	editTextView.setMaxLines(1);
  	editTextView.setLines(1);
  	// Keeps the keyboard from switching to the full-screen extract editor, for instance in
  	// landscape.
  	editTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  	// The visible-password variation together with no-suggestions keeps the keyboard from offering
  	// completions.
  	editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
  	
  	addView(editTextView);
		
  	LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    
		cancelButton = new Button(getContext());
  	cancelButton.setText("Done");
  	cancelButton.setLayoutParams(cbp);
  	cancelButton.setId(Re4ctorViewController.getNextUniqueViewId());
  	addView(cancelButton);
  }

	public EditText getEditTextView()
	{
		return this.editTextView;
	}
	
	public Button getCancelButton()
	{
		return this.cancelButton; 
	}
	
	public void setSearchString(String search_string)
	{
		this.searchString = search_string;
	}
	
	public String getSearchString()
	{
		return this.searchString;
	}
  
	public class SearchEditTextView extends EditText
  {
	  /**
	   * Initialised after the EditText constructor has run, so getResources is already usable
	   * here.
	   */
	  private Drawable imgClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
	  
	  public SearchEditTextView(Context context)
	  {
		  super(context);
		  
		  imgClearButton.setBounds(0, 0, imgClearButton.getIntrinsicWidth(), imgClearButton.getIntrinsicHeight());
		  // Index 2 is the right-hand drawable; the left, top and bottom slots keep their current
		  // values.
		  setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], imgClearButton,getCompoundDrawables()[3]);
		  
		  OnTouchListener touchListener = new OnTouchListener()
 		  {
				@Override
			  public boolean onTouch(View v, MotionEvent event)
			  {
			    final EditText et = SearchEditTextView.this;

			    if (et.getCompoundDrawables()[2] == null)
          {
			        // Button is not there.
              return false;
          }
			  	
			    if (event.getAction() != MotionEvent.ACTION_UP)
          {
			       // No action
             return false;
          }
			  	
			    // Check if X was actually tapped.
			    if (event.getX() > et.getWidth() - et.getPaddingRight() - imgClearButton.getIntrinsicWidth())
          {
			      et.setText("");
			    }
			    
			  	
			  	// Always false, so the EditText still handles the touch itself, for focus and
			  	// cursor placement.
			  	return false;
			  }
		  };

		  setOnTouchListener(touchListener);
	  }
	  
	}
}
