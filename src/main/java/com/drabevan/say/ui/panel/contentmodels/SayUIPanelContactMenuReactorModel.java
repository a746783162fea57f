/*
 * Exposes a menu from a reactor section to the contact panel: it resolves the menu's title,
 * converts each targeted menu item into a JSON row for a list adapter, and later invokes the
 * target of a tapped row. getMenuItemList both builds the rows and fills itemTargets, which
 * invokeMenuItem reads, so the list must be built before any item is invoked.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelContactMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelContactMenuReactorModel extends SayUIReactorModel implements SayUIPanelContactMenuInterface, SayUIReactorInterface {
	
	public Menu menu;
	/**
	 * Maps each menu item id to its target; entries persist across calls, and a repeated id
	 * overwrites the earlier target.
	 */
	public JSONObject itemTargets = new JSONObject();
	
	public SayUIPanelContactMenuReactorModel(ReactorSection rs, Menu cobj) {
		re4ctorSection = rs;
		menu = cobj;
		contentObject = cobj;
	}
	
	public void invokeMenuItem(int index) {
		// Indexes at or past the end of menuItems do nothing; index n matches row n from
		// getMenuItemList, since both walk menuItems in order.
		if (index < menu.menuItems.length) {
			TargetedMenuItem ti = menu.menuItems[index];
			String target = itemTargets.optString(ti.itemId);
			re4ctorSection.invokeTarget(target);
		}
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public String getTitleText() {

		String s = "";
		if (menu instanceof DisplayableObject) {
			DisplayableObject dobj = (DisplayableObject) menu;
			if (dobj.objectTitle != null && !dobj.objectTitle.equals("")) {
				CharSequence cs = re4ctorSection.getCompiledText(dobj.objectTitle);
				s = cs.toString();
			} else {
				CharSequence cs = re4ctorSection.getCompiledText(dobj.getProperty("top-title"));
				s = cs.toString();
			}
		}
		return s;
	}

	@Override
	public List<JSONObject> getMenuItemList() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try { 
			for (TargetedMenuItem tmi : menu.menuItems) {
				JSONObject item = new JSONObject();
				
				MenuItem mi = (MenuItem)re4ctorSection.getObject(tmi.itemId);
				item.put("type", "menuitem");
				item.put("itemTitle", re4ctorSection.getCompiledText(mi.itemLabel));
				Drawable draw = re4ctorSection.getDrawable(mi.itemImage);
				// Only bitmap drawables are stored as the row image; other drawable kinds and a
				// missing image leave "itemImage" absent.
				if ((draw != null) && (draw instanceof BitmapDrawable)) {
					item.put("itemImage", draw);
				}
				item.put("itemDescription", re4ctorSection.getCompiledText(mi.itemText));
				item.put("itemTarget", tmi.itemTarget);
				item.put("itemID", mi.objectId);
				itemTargets.put(tmi.itemId, tmi.itemTarget);
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

}
