package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

/**
 * Model for the settings menu.
 */
public interface SayUISettingsMenuInterface extends SayUIInterface {

	public String getTitleText();

	public List<JSONObject> getMenuItemList();

	/**
	 * index is a position within getMenuItemList.
	 */
	public void invokeMenuItem(int index);
}
