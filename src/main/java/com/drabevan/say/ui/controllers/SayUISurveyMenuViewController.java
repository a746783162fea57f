/*
 * Shows a survey menu as a list of menu items on the model's background color, with the bottom
 * toolbar added after it. The list rows come from SayUISurveyMenuAdapter, which receives the model
 * and this controller. No answer is collected here, so the toolbar is held in an empty info state.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUISurveyMenuAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyMenuInterface;
import com.drabevan.say.ui.items.SayUIToolbar;

public class SayUISurveyMenuViewController extends SayUIViewController {

	public SayUISurveyMenuInterface menuModel;
	public SayUISurveyMenuAdapter menuAdapter;
	
	private View menuListContainer;
	private ListView menuListView;
	
	public SayUISurveyMenuViewController(Context context, SayUISurveyMenuInterface menuInterface) {
		super(context);
		
		menuModel = menuInterface;
		initViews(context, null);
	}

    private void initViews(Context ctx, AttributeSet attrs){

		rootView = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
		
		
        LayoutInflater.from(ctx).inflate(R.layout.say_ui_survey_menu_layout, rootView);

        menuListContainer = rootView.findViewById(R.id.surveyMenuListContainer);
        menuListView = (ListView) rootView.findViewById(R.id.surveyMenuList);
	
        // The adapter is given the item list, the model and this controller.
        menuAdapter = new SayUISurveyMenuAdapter(ctx, menuModel.getMenuItemList(), menuModel, this);
        menuListView.setAdapter(menuAdapter);
        menuListView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
        // Rows are separated by C6 dividers of height 1.
        menuListView.setDivider(new ColorDrawable(menuModel.getColorForIdentifier("C6")));
        menuListView.setDividerHeight(1);

        rootView.addView(getBottomToolbar  (ctx));

        // Runs after getBottomToolbar, because validateAnswer writes to toolbar without a null
        // check.
        validateAnswer();
		
	}

	/**
	 * Always shows an empty info label and reports the screen as valid.
	 */
	public boolean validateAnswer() {
		String alert = "";
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateInfo;
        toolbar.updateNextButton(alert, state);
        return true;
	}
	
	
	@Override
	public SayUIInterface getModel() {
		return menuModel;
	}
	
}
