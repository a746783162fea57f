/*
 * Changes how the ListView sizes its vertical scrollbar once setScrollbarItemHeight gets a value
 * of 0 or more. The default of -1 keeps the stock ListView behaviour. With a height set, the range
 * is item height times the adapter's item count, never less than the view height; the extent is
 * the view height; and the offset maps the stock scroll fraction onto that range.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.widget.ListView;

public class MenuListView extends ListView {
	private int scrollbarItemHeight=-1;
	
	public MenuListView(Context context) {
		super(context);
	}
	
	public void setScrollbarItemHeight(int height) {
		this.scrollbarItemHeight = height;
	}

	protected int computeVerticalScrollExtent() {
		if(scrollbarItemHeight>=0) {
			return getHeight();
		}else {
			return super.computeVerticalScrollExtent();
		}
	}
	
	protected int computeVerticalScrollOffset () {
		if(scrollbarItemHeight>=0) {
			int visible_h=super.computeVerticalScrollExtent();
			int scrolled_h=super.computeVerticalScrollOffset();
			int total_h=super.computeVerticalScrollRange();
			int v=0;
			if(total_h-visible_h<=0) {
				v=0;
			}else{
				// For example, with item height 100, 20 items and a view height of 500, the range
				// is 2000 and the extent 500. If the stock values are extent 400, offset 300 and
				// range 1000, then v = 1500*300/600 = 750.
				v=(computeVerticalScrollRange()-computeVerticalScrollExtent())*scrolled_h/(total_h-visible_h);
			}
			return v;
		}else {
			return super.computeVerticalScrollOffset();
		}
	}
	
	protected int computeVerticalScrollRange() {
		if(scrollbarItemHeight>=0) {
			// This assumes an adapter is set, since getAdapter() is used directly.
			int count=getAdapter().getCount();
			int total_h=scrollbarItemHeight*count;
			if(total_h<getHeight()) total_h=getHeight();
			return total_h;
		}else {
			return super.computeVerticalScrollRange();
		}
	}

}
