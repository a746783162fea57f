/*
 * Feeds a profile menu from the panel plugin's "profile" data. Until that data has a non-empty
 * first_name, the list is a single loading row. After that, each targeted menu item is resolved
 * through the reactor section into a row with compiled label and text, and its target is recorded
 * in itemTargets. invokeMenuItem reads only that map, so a selection reaches its target only after
 * getMenuItemList has run with profile data present.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.content.Context;

import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelProfileMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelProfileMenuReactorModel
extends SayUIReactorModel
implements SayUIPanelProfileMenuInterface, SayUIReactorInterface {
	public Menu menu;
	/**
	 * Maps each menu item id to its target. getMenuItemList writes it, and invokeMenuItem reads
	 * it.
	 */
	public JSONObject itemTargets = new JSONObject();
	private SayUIPanelPlugin panelPlugin;
	
	public SayUIPanelProfileMenuReactorModel(Menu menu, ReactorSection rs) {
		this.menu = menu;
		re4ctorSection = rs;
		contentObject = menu;
		panelPlugin = (SayUIPanelPlugin)rs.getReactorController().getRegisteredPlugin(SayUIPanelPlugin.class);
	}
	
	public void invokeMenuItem(int item_index) {
		// An index at or past the end of menuItems does nothing.
		if (item_index < menu.menuItems.length) {
			TargetedMenuItem tmi = menu.menuItems[item_index];
			// Targets come from itemTargets keyed by item id, which getMenuItemList fills; a
			// missing key gives an empty string, which is still invoked.
			String target = itemTargets.optString(tmi.itemId);
			re4ctorSection.invokeTarget(target);
		}
	}
	
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	public String getTitleText(Context context) {
		String s;
		if (menu instanceof DisplayableObject) {
			DisplayableObject dobj = menu;
			// A non-empty objectTitle is used; otherwise the "top-title" property is compiled
			// instead.
			if (dobj.objectTitle != null && !dobj.objectTitle.equals(""))
				s = re4ctorSection.getCompiledText(dobj.objectTitle).toString();
			else
				s = re4ctorSection.getCompiledText(dobj.getProperty("top-title")).toString();
		}
		else
			s = "";
		return s;
	}
	
	public List<JSONObject> getMenuItemList() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject item;

		try {
			// The loading row carries itemID "loading" and an empty description, so it can be told
			// apart from real items.
			if (!this.hasProfileData()) {
				item = new JSONObject();
				item.put("type", "menuitem");
				item.put("itemTitle", getLoadingText());
				item.put("itemDescription", "");
				item.put("itemID", "loading");
				list.add(item);
			}
			else {
				for (TargetedMenuItem tmi: menu.menuItems) {
					item = new JSONObject();
					// The targeted item's id is resolved to the MenuItem that holds the label and
					// text, and the row's itemID is that object's id.
					MenuItem mi = (MenuItem)re4ctorSection.getObject(tmi.itemId);
					item.put("type", "menuitem");
					item.put("itemTitle", re4ctorSection.getCompiledText(mi.itemLabel));
					item.put("itemDescription", re4ctorSection.getCompiledText(mi.itemText));
					item.put("itemID", mi.objectId);
					// Each call rewrites these entries; when ids repeat, the last target stays.
					itemTargets.put(tmi.itemId, tmi.itemTarget);
					list.add(item);
				}
			}
		}
		catch (JSONException e) {
			// On failure, the rows built so far are returned.
			e.printStackTrace();
		}

		return list;
	}
	
	public boolean hasProfileData() {
		// optString gives an empty string for a missing first_name, so missing and blank both
		// count as no profile data.
		return !panelPlugin.getData("profile").optString("first_name").equals("");
	}
	
	public String getLoadingText() {
		// The loading message is chosen by the menu's style.
		return re4ctorSection.getReactorController().uiController.getLoadingMessage(menu.getStyle()).toString();
	}
}
