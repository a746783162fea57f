/*
 * Exposes a Menu's targeted items to the UI. getMenuItemList turns each entry into a JSON object
 * with its id, compiled label, icon and target, and invokeMenuItem runs the target of the chosen
 * position. Labels and icons come from the MenuItem that the section resolves for each entry's
 * itemId.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUIMenuInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMenuReactorModel extends SayUIReactorModel implements SayUIMenuInterface, SayUIReactorInterface {

	public Menu menu = null;
	
	public SayUIMenuReactorModel(ReactorSection section, Menu menu) {
		super();
		re4ctorSection = section;
		this.menu = menu;
	}

	public String getModelObjectId() {
		// Always null for menus.
		return null;
	}
	
	public void invokeMenuItem(int index) {
		// Callers must pass a non-negative index; indexes past the end are ignored.
		if (index < menu.menuItems.length) {
			TargetedMenuItem item = menu.menuItems[index];
			re4ctorSection.invokeTarget(item.itemTarget);
		}
	}
	
	public List<JSONObject> getMenuItemList() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		
		for (TargetedMenuItem tmi : menu.menuItems) {
			JSONObject item = new JSONObject();
			MenuItem mi = (MenuItem)re4ctorSection.getObject(tmi.itemId);
			try {
				item.put("itemId", tmi.itemId);
				item.put("itemTitle",	re4ctorSection.getCompiledText(mi.itemLabel));
				item.put("itemIcon", mi.itemImage); 
				item.put("itemTarget", tmi.itemTarget);	
			} catch (JSONException e) {
					e.printStackTrace();
			}
			result.add(item);
		}
	
		return result;
	}

}
