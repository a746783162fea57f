/*
 * Model contract for a menu: it lists items as JSON objects and invokes one by its index in that
 * list.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUIMenuInterface extends SayUIInterface {
	public List<JSONObject> getMenuItemList();

	public void invokeMenuItem(int menuItemIndex);
}
