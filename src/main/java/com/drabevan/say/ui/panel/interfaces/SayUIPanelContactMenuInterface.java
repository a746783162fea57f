package com.drabevan.say.ui.panel.interfaces;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.List;

import org.json.JSONObject;

/**
 * Panel contract for the support / contact menu; invokeMenuItem takes an index into the list returned by
 * getMenuItemList.
 */
public interface SayUIPanelContactMenuInterface extends SayUIInterface {
	String getTitleText();
	List<JSONObject> getMenuItemList();
	void invokeMenuItem(int index);
}
