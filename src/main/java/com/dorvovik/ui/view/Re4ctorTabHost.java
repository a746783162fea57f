/*
 * Builds a TabHost entirely in code. A RelativeLayout holds a TabWidget with id tabs and a
 * FrameLayout with id tabcontent, which are the ids setup() looks for, so setup() runs last in
 * each constructor. setTabLayout places the tab strip above or below the content by adding rules
 * to the two params objects, which stay attached to those children.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

public class Re4ctorTabHost extends TabHost {
	
	RelativeLayout.LayoutParams TabParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams TabContentParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Field initialisers run after the super constructor returns, so getContext() already has a
	 * value here.
	 */
	RelativeLayout TabLayout = new RelativeLayout(getContext());
	FrameLayout fl;
	
	public Re4ctorTabHost(Context context) {
		// TabHost(Context) leaves the tab layout id at 0; the (context, attrs) form takes the theme's.
		super(context, null);
		TabWidget tw = new TabWidget(getContext());
		tw.setId(android.R.id.tabs);
		TabLayout.addView(tw, TabParams);		
		fl = new FrameLayout(getContext());
		fl.setId(android.R.id.tabcontent);
		TabLayout.addView(fl, TabContentParams);
		addView(TabLayout, new LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		// setup() finds the tabs and tabcontent views by id, so it has to come after both have
		// been added.
		setup();
	}
	
	public Re4ctorTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TabWidget tw = new TabWidget(getContext());
		tw.setId(android.R.id.tabs);
		TabLayout.addView(tw, TabParams);		
		fl = new FrameLayout(getContext());
		fl.setId(android.R.id.tabcontent);
		TabLayout.addView(fl, TabContentParams);
		addView(TabLayout, new LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		setup();
	}
	
	
	public void setTabLayout(String property){
		// Any other value changes nothing. Rules build up across calls and nothing removes an
		// earlier one, so "top" followed by "bottom" leaves both parent-alignment rules on the tab
		// strip.
		if("top".equals(property)){
			TabParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			TabContentParams.addRule(RelativeLayout.BELOW, android.R.id.tabs);
		}else if("bottom".equals(property)){
			TabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			TabContentParams.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
			// In bottom mode, the content stretches from the parent's top edge down to the tabs.
			TabContentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}		
	}

}
