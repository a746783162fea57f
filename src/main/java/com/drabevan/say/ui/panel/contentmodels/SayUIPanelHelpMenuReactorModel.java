/*
 * Supplies the help panel with its menu: the title, a JSON row per targeted menu item for the list
 * adapter, and dispatch of a chosen row's target through the reactor section. Rows and targets are
 * produced together in getMenuItemList, so invokeMenuItem only finds a target after that list has
 * been built.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelHelpMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelHelpMenuReactorModel extends SayUIReactorModel implements SayUIPanelHelpMenuInterface, SayUIReactorInterface {
	
	public Menu menu;
	public JSONObject itemTargets = new JSONObject();
	
	public SayUIPanelHelpMenuReactorModel(ReactorSection rs, Menu cobj) {
		re4ctorSection = rs;
		menu = cobj;
		contentObject = cobj;
	}
	
	public void invokeMenuItem(int index) {
		// Indexes at or beyond the menu length do nothing; position n maps to menuItems[n], the
		// same order the rows were built in.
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
				
				// Each item id is looked up in the section and treated as a MenuItem; its label
				// and text are compiled before they are stored.
				MenuItem mi = (MenuItem)re4ctorSection.getObject(tmi.itemId);
				item.put("type", "menuitem");
				item.put("itemTitle", re4ctorSection.getCompiledText(mi.itemLabel));
				Drawable draw = re4ctorSection.getDrawable(mi.itemImage);
				// Together, the null test and the instanceof test keep only bitmap images;
				// otherwise no "itemImage" key is written.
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
