/*
 * A row in a choice list that adds a selection control to the container frame of MenuItemView.
 * Ordered multi-choice rows get an OrderedChoiceItemButton. A hidden checkbox gives a
 * ChoiceItemButton with no bitmaps. Otherwise the row gets a standard CheckBox or RadioButton, or,
 * when useCompactCheckboxes is set, a ChoiceItemButton drawn with the platform checkbox or radio
 * bitmaps. Rows marked "other" also get a two-line EditText for free text, and callers read the
 * control through getButton.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ui.view.MenuItemView;

class ChoiceItemView extends MenuItemView {
    
    private CompoundButton selectButton;
    public EditText choiceOtherText;
    private boolean isOther;
    
    public ChoiceItemView(Context context, boolean is_multi_choice, boolean is_ordered, boolean checkbox_visible, boolean is_other) {
        super(context);
        this.isOther = is_other;
        // The vertical layout puts the free-text field below the choice, and the negative top
        // padding pulls the content up by 30 pixels.
        if (isOther) getContainerFrame().setOrientation(LinearLayout.VERTICAL);
        if (isOther) getContainerFrame().setPadding(0, -30, 0, 0);
        Re4ctorConfig cfg = Re4ctorApplication.currentApp.getRe4ctorConfig();
        if(is_ordered && is_multi_choice) {
            selectButton=new OrderedChoiceItemButton(context);
        } else if(!checkbox_visible) {
            // No bitmaps are set here, so the button draws no check graphic of its own.
            selectButton=new ChoiceItemButton(context);
        } else if(!cfg.useCompactCheckboxes) {
            if(is_multi_choice) {
                selectButton=new CheckBox(this.getContext());
            } else {
                selectButton=new RadioButton(this.getContext());
            }
        } else {
            ChoiceItemButton b = new ChoiceItemButton(context);
            if(is_multi_choice) {
                b.setCheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.checkbox_on_background)));
                b.setUncheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.checkbox_off_background)));
            } else {
                b.setCheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.radiobutton_on_background)));
                b.setUncheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.radiobutton_off_background)));
            }
            selectButton=b;
        }
        
        
        // With focus turned off, the button is left out of focus traversal.
        selectButton.setFocusable(false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        p.weight = 0;
        // Ordered buttons are appended after the existing content with a right margin, while all
        // other controls go first; weight 0 keeps the control from taking extra width.
        if(is_ordered && is_multi_choice) {
            p.setMargins(0,0,30,0);
            this.getContainerFrame().addView(this.selectButton, p);
        } else {
            p.setMargins(5,0,0,0);
            this.getContainerFrame().addView(this.selectButton, 0, p); // Leftmost
        }

        if (isOther) {
        		// The field is created only for "other" rows, so choiceOtherText stays null
        		// everywhere else.
        		choiceOtherText = new EditText(getContext());
        		choiceOtherText.setVisibility(View.VISIBLE);
        		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        		p2.setMargins(10, 5, 10, 5);
        		choiceOtherText.setLines(2);
        		this.getContainerFrame().addView(choiceOtherText, p2);
        }
    }
    
    public CompoundButton getButton() {
        return selectButton;
    }
    
    public boolean isOther() {
    		return isOther;
    }
}
