/*
 * Binds a list of JSON rows to profile menu rows, each showing the row's "itemTitle" and
 * "itemDescription" in one inflated layout. getView inflates and styles a row once, stores its two
 * TextViews in a ViewHolder tag, and on recycling pulls them back from the tag. The model supplies
 * colours by identifier and the view controller applies the custom font.
 */
package com.drabevan.say.ui.panel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelProfileMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelProfileMenuAdapter extends BaseAdapter { 

	/**
	 * Replaced whole by updateItemList, which the constructor also calls so the list view is
	 * notified of the initial data.
	 */
	private List<JSONObject> itemList = Collections.emptyList();
	private final Context context;
	private final SayUIPanelProfileMenuViewController viewController;
	private final SayUIPanelProfileMenuInterface profileMenuModel;

	public SayUIPanelProfileMenuAdapter(Context pContext, List<JSONObject> pItemList, SayUIPanelProfileMenuInterface pModel, SayUIPanelProfileMenuViewController pViewController) {
		super();
		context = pContext;
		profileMenuModel = pModel;
		viewController = pViewController;
		updateItemList(pItemList);
	}
	
	public void updateItemList(List<JSONObject> newList) {
		itemList = newList;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView menuItemTitle = null;
		TextView menuItemDescription = null;
		View view = convertView;
		getItemViewType(position);
		JSONObject item = getItem(position);

		// There is no getViewTypeCount override, so BaseAdapter's single view type applies and any
		// convertView can be reused for any row.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.say_ui_panel_profile_menu_item, parent, false);
			menuItemTitle = (TextView) view.findViewById(R.id.profile_menuitem_title);
			// Text colours are set only when a row is inflated; recycled rows keep them, since
			// they do not vary per item.
			menuItemTitle.setTextColor(profileMenuModel.getColorForIdentifier("C3"));
			viewController.setCustomFontForView(context, menuItemTitle);
			menuItemDescription = (TextView) view.findViewById(R.id.profile_menuitem_description);
			menuItemDescription.setTextColor(profileMenuModel.getColorForIdentifier("C4"));
			viewController.setCustomFontForView(context, menuItemDescription);
			view.setTag(new ViewHolder(menuItemTitle, menuItemDescription));
		} else {
			ViewHolder holder = (ViewHolder) view.getTag();
			menuItemTitle = holder.menuItemTitle;
			viewController.setCustomFontForView(context, menuItemTitle);
			menuItemDescription = holder.menuItemDescription;
			viewController.setCustomFontForView(context, menuItemDescription);
		}
		// Text and background are set on every call so a recycled row shows the current item, not
		// the one it last displayed.
		menuItemTitle.setText(item.optString("itemTitle"));
		menuItemDescription.setText(item.optString("itemDescription"));
		view.setBackgroundColor(profileMenuModel.getColorForIdentifier("C5"));
	
		return view;
	}

	/**
	 * Cached on the row's tag to skip findViewById when the row is reused.
	 */
	private static class ViewHolder {

		public final TextView menuItemTitle;
		public final TextView menuItemDescription;

		public ViewHolder(TextView title, TextView description) {
			menuItemTitle = title;
			menuItemDescription = description;
		}
	}
}
