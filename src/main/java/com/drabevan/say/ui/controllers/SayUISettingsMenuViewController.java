/*
 * Builds the settings menu screen inside a full-size RelativeLayout, with a background color, a
 * list and a title bar. The adapter is fed the model's menu item list and gets the model and this
 * controller. The same model object is returned by getModel.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUISettingsMenuAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUISettingsMenuInterface;

public class SayUISettingsMenuViewController extends SayUIViewController {

	public SayUISettingsMenuInterface settingsMenuModel; 
	private View menuListContainer;
	private ListView menuListView;
	public SayUISettingsMenuAdapter menuAdapter;

	public SayUISettingsMenuViewController(Context context, SayUISettingsMenuInterface settings_menu_interface) {
		super(context);
		settingsMenuModel = settings_menu_interface;
		// No attributes are passed, so the layout comes only from the inflated resource.
		initViews(context, null);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
		rootView.setLayoutParams(lp);
        // The background color is resolved through the model by the "C5" identifier.
        rootView.setBackgroundColor(settingsMenuModel.getColorForIdentifier("C5"));

        // The resource is inflated straight into rootView, so the lookups below search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.say_ui_settings_menu, rootView);

        menuListContainer = rootView.findViewById(R.id.settingsMenuListContainer);
        menuListView = (ListView) rootView.findViewById(R.id.settingsMenuList);
        menuAdapter = new SayUISettingsMenuAdapter(context, settingsMenuModel.getMenuItemList(), settingsMenuModel, this);
        menuListView.setAdapter(menuAdapter);
        
        // The title bar is added after the inflated content, so it is drawn on top of the list.
        rootView.addView(getTopTitleBar(context, null, null));	
	}

	@Override
	public SayUIInterface getModel() {
		return settingsMenuModel;
	}

}
