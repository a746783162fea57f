/*
 * Builds the language selection screen: a full-size RelativeLayout is filled from XML, its list
 * view is backed by a SayUILanguageAdapter over the model's item list, and a top title bar is
 * added whose button uses the "ok_cmd" label and the model's OK listener. The custom button is
 * hidden, and the configured bar is then handed to the model. The constructor must receive a
 * non-null model, since initViews reads colours and items from it straight away.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUILanguageAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUILanguageInterface;
import com.drabevan.say.ui.items.SayUITopTitlebar;

/**
 * @class SayUILanguageViewController
 * 
 * ViewController to handle default language selection.
 *
 */
public class SayUILanguageViewController extends SayUIViewController 
{
	public SayUILanguageInterface languageModel;
	private SayUILanguageAdapter languageAdapter;
    private ListView choiceListView;
	
    public SayUILanguageViewController(Context context, SayUILanguageInterface languageModel) 
	{
		super(context);
		this.languageModel = languageModel;
		initViews(context, null);
	}
    
	private void initViews(Context context, AttributeSet attrs) {
		// create the base view container
		rootView = new RelativeLayout(context);
	    
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		rootView.setLayoutParams(lp);
        rootView.setBackgroundColor(languageModel.getColorForIdentifier("C5"));
        
		// Inflate the layout from xml
		LayoutInflater.from(context).inflate(R.layout.say_ui_language_layout, rootView);
		// set up language choices 
        choiceListView = (ListView) rootView.findViewById(R.id.language_list);
        // The adapter receives both the model and this controller, along with the model's items.
        languageAdapter = new SayUILanguageAdapter(context, languageModel.getItemList(), languageModel, this);
        choiceListView.setAdapter(languageAdapter);
        
		SayUITopTitlebar top_title_bar = getTopTitleBar(context, "ok_cmd", languageModel.getOkButtonListener());
		// Only the OK action stays visible on the bar.
		top_title_bar.setCustomButtonVisibility(false);

		// The model is given the bar only after it is fully configured.
		languageModel.setTopTitleBar(top_title_bar);
		rootView.addView(top_title_bar);
	}

	@Override
	public SayUIInterface getModel()
	{
		return languageModel;
	}
}
