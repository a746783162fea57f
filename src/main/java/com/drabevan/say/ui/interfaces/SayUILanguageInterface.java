package com.drabevan.say.ui.interfaces;

import android.view.View;

import com.drabevan.say.ui.items.SayUITopTitlebar;

import java.util.List;

import org.json.JSONObject;

/**
 * Model for the language picker, a single choice list confirmed with the title bar's OK button.
 */
public interface SayUILanguageInterface extends SayUIInterface {

	public List<JSONObject> getItemList();

	public boolean getCheckedState(String itemId);

	public boolean onItemSelected(String itemId);

	public View.OnClickListener getOkButtonListener();

	/**
	 * The model shows the OK button on this title bar once the choice changes.
	 */
	public void setTopTitleBar(SayUITopTitlebar topTitleBar);
}
