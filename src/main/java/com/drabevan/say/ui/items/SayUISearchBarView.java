/*
 * Inflates a search bar with a single-line text field and a hidden done button, and exposes both
 * through getters for callers to wire up. The search string is stored separately through its
 * setter and is never read from the field. The inner SearchEditTextView adds a right-hand clear
 * icon that empties its text when a touch is lifted over the icon.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.content.StyleClass;

public class SayUISearchBarView extends LinearLayout{
	EditText editTextView;
	Button cancelButton;	
	String searchString = "";
	
	public SayUISearchBarView(final Context context, SayUIInterface sayUIModel){
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.say_ui_search_bar, this, true);    
		// The 0.5 weight only takes effect when the parent is a LinearLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				0.5f);
		
		this.setLayoutParams(lp);
		
		editTextView =(EditText) findViewById(R.id.searchField);
		editTextView.setSingleLine();		
		editTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    // Index 2 is the right-hand drawable (left, top, right, bottom order). The inflated field
	    // must define one, or this dereferences null.
	    editTextView.getCompoundDrawables()[2].setColorFilter(StyleClass.parseColor("99A4b1",null),PorterDuff.Mode.MULTIPLY);
				
		cancelButton = (Button)findViewById(R.id.doneButton);
		cancelButton.setText("DONE");
		// Hidden until a caller makes it visible.
		cancelButton.setVisibility(View.GONE);
	}
	
	public EditText getEditTextView(){
		return editTextView;
	}
	
	public Button getCancelButton(){
		return cancelButton;
	}
	
	public void setSearchString(String s){
		this.searchString = s;
	}
	
	public String getSearchString(){
		return this.searchString; 
	}
	
	public class SearchEditTextView extends EditText {
	    private Drawable imgClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);

	    public SearchEditTextView(Context context) {
	         super(context);
	         imgClearButton.setBounds(0, 0, imgClearButton.getIntrinsicWidth(), imgClearButton.getIntrinsicHeight());
	         setCompoundDrawables(getCompoundDrawables()[0],
	                              getCompoundDrawables()[1],
	                              imgClearButton,
	                              getCompoundDrawables()[3]);
	         // Always returns false, so the EditText still handles every touch itself, including
	         // focus and cursor placement.
	         setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					SearchEditTextView et = SearchEditTextView.this;
			         if (et.getCompoundDrawables()[2] == null) {
			             return false;
			         }
			         if (event.getAction() != MotionEvent.ACTION_UP) {
			             return false;
			         }
			         // True only in the rightmost strip where the icon sits. For example, width
			         // 500, right padding 10 and icon width 48 clear the text for x > 442.
			         if (event.getX() > et.getWidth() - et.getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
			        	 et.setText("");
			         }
			         return false;
				}				
			});
	    }
	}
	
	
}
