/*
 * Feeds an AdapterView with contact menu rows built from JSON objects. Each row shows itemTitle,
 * shows itemDescription only when non-empty, and shows a tinted chevron only when itemTarget is
 * non-empty. Rows are recycled through a ViewHolder in the view tag, so text colors are set once
 * per inflated row while text, visibility, background and the click listener are set on every
 * bind. A tap passes the row position to the model's invokeMenuItem, and updateItemList swaps the
 * backing list and refreshes the view.
 */
package com.drabevan.say.ui.panel.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.panel.controllers.SayUIPanelContactMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelContactMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelContactMenuAdapter extends BaseAdapter {
    private final Context context;
    private final SayUIPanelContactMenuInterface contactMenuModel;
    /**
     * Starts empty; updateItemList keeps the given list by reference rather than copying it.
     */
    private List<JSONObject> itemList = Collections.emptyList();
    private final SayUIPanelContactMenuViewController viewController;
    
    /**
     * Caches a row's three child views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle;
        public final TextView menuItemDescription;
        public final ImageView menuIconAccessoryView;

        /**
         * Arguments come as title, icon, description, unlike the field order; callers must keep
         * that order.
         */
        public ViewHolder(TextView menuItemTitle, ImageView menuIconAccessoryView, TextView menuItemDescription) {
            this.menuItemTitle = menuItemTitle;
            this.menuItemDescription = menuItemDescription;
            this.menuIconAccessoryView = menuIconAccessoryView;
        }
    }

    public SayUIPanelContactMenuAdapter(Context context, List<JSONObject> itemList, SayUIPanelContactMenuInterface contactMenuModel, SayUIPanelContactMenuViewController sayUIPanelContactMenuViewController) {
        this.context = context;
        this.contactMenuModel = contactMenuModel;
        this.viewController = sayUIPanelContactMenuViewController;
        updateItemList(itemList);
    }

    public void updateItemList(List<JSONObject> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change meaning whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        
		JSONObject item = getItem(position);
		final TextView menuItemTitle;
		final TextView menuItemDescription;
		final ImageView menuIconAccessoryView;
		
		// A null convertView means no recycled row exists, so one is inflated and its fixed colors
		// and fonts are applied.
		if (convertView == null) {
		    convertView = LayoutInflater.from(context).inflate(R.layout.say_ui_panel_faq_menu_item, parent, false);
		    menuItemTitle = (TextView) convertView.findViewById(R.id.panelFaqMenuItemTitle);
		    menuItemTitle.setTextColor(contactMenuModel.getColorForIdentifier("C3"));
	        viewController.setCustomFontForView(context, menuItemTitle);
	        
		    menuItemDescription = (TextView) convertView.findViewById(R.id.panelFaqMenuItemDescription);
		    menuItemDescription.setTextColor(contactMenuModel.getColorForIdentifier("C4"));
	        viewController.setCustomFontForView(context, menuItemDescription);
	        
		    menuIconAccessoryView = (ImageView) convertView.findViewById(R.id.panelFaqMenuAccessoryView);
		    // The layout's icon is tinted and hidden until a bind decides whether the row has a
		    // target.
		    menuIconAccessoryView.getDrawable().setColorFilter(contactMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
		    menuIconAccessoryView.setVisibility(View.GONE);
		    
		    convertView.setTag(new ViewHolder(menuItemTitle, menuIconAccessoryView, menuItemDescription));
		} else {
		    // Recycled rows keep their text colors, so only the font is applied again.
		    final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		    menuItemTitle = viewHolder.menuItemTitle;
	        viewController.setCustomFontForView(context, menuItemTitle);
		    
	        menuItemDescription = viewHolder.menuItemDescription;
	        viewController.setCustomFontForView(context, menuItemDescription);
		    
		    menuIconAccessoryView = viewHolder.menuIconAccessoryView;
		}
		
		// Setting state of menuIconAccessoryView
		String itemTarget = item.optString("itemTarget");
		// optString returns "" for a missing key, so an item without itemTarget gets no chevron.
		// Both branches set visibility because a recycled row may still show the previous item's
		// state.
		if(!(itemTarget.equals(""))) {
		    // A new chevron drawable replaces the icon and must be tinted again, since it carries
		    // no color filter.
		    menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_small_right));
		    menuIconAccessoryView.getDrawable().setColorFilter(contactMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
		    menuIconAccessoryView.setVisibility(View.VISIBLE);
		} else {
		    menuIconAccessoryView.setVisibility(View.GONE);
		}
		
		// Setting menuItemTitle
		menuItemTitle.setText(item.optString("itemTitle"));
		
		// Setting menuItemDescription
		String itemDescription = item.optString("itemDescription");
		// Example: {"itemTitle":"Email"} hides the description line, the same as an explicit empty
		// itemDescription.
		if(itemDescription.equals("")) {
		    menuItemDescription.setVisibility(View.GONE);
		} else {
		    menuItemDescription.setVisibility(View.VISIBLE);
		    menuItemDescription.setText(itemDescription);
		}
		
		convertView.setBackgroundColor(contactMenuModel.getColorForIdentifier("C5"));
		
		// Replaced on every bind so the listener captures this row's position, not the one the
		// recycled view was built for.
		convertView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        contactMenuModel.invokeMenuItem(position);
		    }
		});
			
		return convertView;
	}
}
