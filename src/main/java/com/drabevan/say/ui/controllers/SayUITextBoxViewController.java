/*
 * Shows a read-only block of question text from the model on a C5 background, with equal padding
 * on all sides and no toolbar or input.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUITextBoxInterface;

public class SayUITextBoxViewController extends SayUIViewController {

	private SayUITextBoxInterface textBoxModel;

    public SayUITextBoxViewController(Context ctx, SayUITextBoxInterface text_box_model) {
    	super(ctx);
    	textBoxModel = text_box_model;
    	initViews(ctx,null);
    }


	@Override
	public SayUIInterface getModel() {
		return textBoxModel;
	}
	
    private void initViews(Context ctx, AttributeSet attrs){

    	rootView = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(textBoxModel.getColorForIdentifier("C5"));
		
		// 20dp converted to pixels for this display's density, used for every side.
		int DP_20 = this.getDpInPx(ctx, 20);

		TextView textbox_text = getQuestionTextView(ctx, textBoxModel.getText(), textBoxModel.getColorForIdentifier("C2"));
		textbox_text.setPadding(DP_20, DP_20, DP_20, DP_20);
		rootView.addView(textbox_text);
    }
	
}
