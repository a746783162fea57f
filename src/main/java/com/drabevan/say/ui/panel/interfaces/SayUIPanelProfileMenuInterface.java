/*
 * Contract for a profile menu panel: whether profile data exists, menu items as JSON objects,
 * title and loading text, and invoking an item by index.
 */
package com.drabevan.say.ui.panel.interfaces;

import android.content.Context;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.List;

import org.json.JSONObject;

public interface SayUIPanelProfileMenuInterface extends SayUIInterface {
	boolean hasProfileData();
	List<JSONObject> getMenuItemList();
	String getTitleText(Context context);
	String getLoadingText();
	void invokeMenuItem(int index);
}
