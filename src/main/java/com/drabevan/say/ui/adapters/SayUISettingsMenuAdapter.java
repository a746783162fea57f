/*
 * Binds JSON settings rows into a list, each with a title, a description and an optional accessory
 * icon colored from the model's C3, C4 and C5 identifiers. Each row gets one accessory: an on/off
 * switch for GPS or notification consent read from LumiCompassLibPlugin, an on/off switch for a
 * persisted property, a chevron when the row has a target, or none. A click runs the model's
 * action for that position and then reloads the whole list from the model, so the switches are
 * redrawn from their new values.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUISettingsMenuViewController;
import com.drabevan.say.ui.interfaces.SayUISettingsMenuInterface;
import com.dorvovik.Re4ctorApplication;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUISettingsMenuAdapter extends BaseAdapter {

	private List<JSONObject> itemList = Collections.emptyList();
	private final Context context;
	private final SayUISettingsMenuInterface settingsMenuModel;

	private final SayUISettingsMenuViewController viewController;

	public SayUISettingsMenuAdapter(Context context, List<JSONObject> itemList, SayUISettingsMenuInterface settingsMenuModel, SayUISettingsMenuViewController sayUISettingsMenuViewController) {
		this.context = context;
		this.settingsMenuModel = settingsMenuModel;
		this.viewController = sayUISettingsMenuViewController;
		updateItemList(itemList);
	}

	/** Updates the list of rows inside the listing. */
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
        return position;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		getItemViewType(position);
		TextView menuItemTitle;
		TextView menuItemDescription;
		ImageView menuIconAccessoryView;

		final JSONObject item = getItem(position);
		// If there is no view to reuse, inflate a new one.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.say_ui_settings_menu_item, parent, false);
			
			menuItemTitle = (TextView) convertView.findViewById(R.id.settingsMenuItemTitle);
			// Text colors are set only at inflation; recycled rows keep the colors from their
			// first bind.
			menuItemTitle.setTextColor(settingsMenuModel.getColorForIdentifier("C3"));
			viewController.setCustomFontForView(context, menuItemTitle);

			menuItemDescription = (TextView) convertView.findViewById(R.id.settingsMenuItemDescription);
			menuItemDescription.setTextColor(settingsMenuModel.getColorForIdentifier("C4"));
			viewController.setCustomFontForView(context, menuItemDescription);

			menuIconAccessoryView = (ImageView) convertView.findViewById(R.id.settingsMenuAccessoryView);
			// The inflated accessory is tinted and hidden up front; each bind below then sets its
			// own drawable, tint and visibility.
			menuIconAccessoryView.getDrawable().setColorFilter(settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
			menuIconAccessoryView.setVisibility(View.GONE);
			
			ViewHolder viewHolder = new ViewHolder(menuItemTitle, menuIconAccessoryView, menuItemDescription);
			convertView.setTag(viewHolder);
        // If a view was previously created, reuse it.
		} else {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			
			menuItemTitle = viewHolder.menuItemTitle;
			viewController.setCustomFontForView(context, menuItemTitle);
			menuItemDescription = viewHolder.menuItemDescription;
			viewController.setCustomFontForView(context, menuItemDescription);
			
			menuIconAccessoryView = viewHolder.menuIconAccessoryView;
		}


		menuItemTitle.setText(item.optString("itemTitle"));
		menuItemDescription.setText(item.optString("itemDescription"));
		
		// This adapter reads the keys itemID, itemTarget and itemCheckboxProperty; the null
		// fallback makes a missing checkbox property null rather than an empty string.
		String item_id = item.optString("itemID");
		String item_target = item.optString("itemTarget");
		String checkbox_property = item.optString("itemCheckboxProperty", null);
		
		// Branches are tried in order, so an itemID containing settings_gps shows the GPS switch
		// even if the row also has a checkbox property or a target.
		if (item_id.indexOf("settings_gps") != -1) {
			// GPS checkbox.
			Integer data = LumiCompassLibPlugin.getData("gps_accepted");
			// Both the accepted and the pending-accepted state show the switch as on; any other
			// value shows it as off.
			if (data == LumiCompassLibPlugin.ACCEPTED_YES || data == LumiCompassLibPlugin.ACCEPTED_YES_PENDING) {
				menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));	
			} else {
				menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
			}
			// The tint is applied again because the earlier filter was set on the previous
			// drawable object, not on the one just assigned.
			menuIconAccessoryView.getDrawable().setColorFilter(settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
			menuIconAccessoryView.setVisibility(View.VISIBLE);

		} else if (item_id.indexOf("settings_notification") != -1) {
			// Notification checkbox.
			Integer data = LumiCompassLibPlugin.getData("notification_accepted");
			if (data == LumiCompassLibPlugin.ACCEPTED_YES || data == LumiCompassLibPlugin.ACCEPTED_YES_PENDING) {
				menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));	
			} else {
				menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
			}
			menuIconAccessoryView.getDrawable().setColorFilter(settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
			menuIconAccessoryView.setVisibility(View.VISIBLE);

		} else if (checkbox_property != null && !checkbox_property.equals("")) {
			// A null value means the property was never stored; then wifi-only falls back to the
			// app config flag and any other property shows off. A stored "1" means on, and any
			// other value means off.
			String value = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(checkbox_property);
			if (value == null) {
				if (checkbox_property.equals("wifi-only")) {
					if (Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled) {
						menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));	
					} else {
						menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
					}
				} else {
					menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
				}
			} else if ("1".equals(value)) {
				menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));	
			} else {
				menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
			}
			
			menuIconAccessoryView.getDrawable().setColorFilter(settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
			menuIconAccessoryView.setVisibility(View.VISIBLE);
		} else if (!item_target.equals("")) {
			menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_small_right));	
			menuIconAccessoryView.getDrawable().setColorFilter(settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
			menuIconAccessoryView.setVisibility(View.VISIBLE);
		} else {
			// Hiding is needed because a recycled row may still show the accessory of the row it
			// last displayed.
			menuIconAccessoryView.setVisibility(View.GONE);
		}
		
		// The background is reapplied on every bind, on new and recycled rows alike.
		convertView.setBackgroundColor(settingsMenuModel.getColorForIdentifier("C5"));

		// Set a click listener to invoke the corresponding menu action.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Invoke the menu action.
				settingsMenuModel.invokeMenuItem(position);
				// Reloading after the action notifies the list to rebind its rows, so a toggled
				// property or consent shows its new on/off state right away.
				updateItemList(settingsMenuModel.getMenuItemList());
			}
		});
		return convertView;
	}
	
	// A view holder is a holder for the UI elements of a row, allowing the
	// adapter to recycle them when using convertView and thus reduce calls to
	// findViewById (which is slow).
	private static class ViewHolder {
		public final TextView menuItemTitle;
		public final TextView menuItemDescription;
		public final ImageView menuIconAccessoryView;

		public ViewHolder(TextView menuItemTitle, ImageView menuIconAccessoryView, TextView menuItemDescription) {
			this.menuItemTitle = menuItemTitle;
			this.menuItemDescription = menuItemDescription;
			this.menuIconAccessoryView = menuIconAccessoryView;
		}
	}
	
}
