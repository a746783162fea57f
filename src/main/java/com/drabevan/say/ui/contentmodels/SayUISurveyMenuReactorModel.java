/*
 * Turns a survey Menu into rows for a menu screen and routes taps to menu targets. getMenuItemList
 * builds one JSON row per visible MenuItem, optionally preceded by an inline-title row. It records
 * in itemIndex which menu.menuItems position each visible row came from, and invokeMenuItem uses
 * that map to turn a tapped row back into its targeted item. An item is visible when the
 * SurveyController's state matches its "ls-state-id" and its "ls-visible" flag allows it.
 * getMenuItemList must run before invokeMenuItem so that itemIndex matches the rows on screen.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyMenuInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.SurveyController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUISurveyMenuReactorModel extends SayUIReactorModel implements SayUISurveyMenuInterface,SayUIReactorInterface {
	
	public Menu menu;
	public SurveyController srvController;
	
	public boolean addInlineTitle = false;

	/**
	 * Maps each visible row number, as a string key that does not count the inline title, to its
	 * index in menu.menuItems; replaced on every getMenuItemList call.
	 */
	public JSONObject itemIndex = new JSONObject();
	
	public SayUISurveyMenuReactorModel(ReactorSection section, Menu menu,SurveyController sc,boolean addInlineTitle){
		re4ctorSection = section;
		this.menu = menu;
		this.addInlineTitle = addInlineTitle;
		srvController = sc;
	}
	
	@Override
	public void invokeMenuButton() {
		// open the overflow menu
        ReactorController.reactorController.rootActivity.openOptionsMenu();
	}		

	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}


	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
		
	}

	@Override
	public void invokeNextButton(Object answer) {
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		return null;
	}

	@Override
	public String getModelObjectId() {
		return null;
	}

	@Override
	public void invokeMenuItem(int index) {
		//strip first menu item if inline title was added to menu
		if(addInlineTitle)
			index--;
		// With an inline title, tapping position 0 gives -1, which maps to no menu item.
		if(index >= 0 && index < this.menu.menuItems.length){
			int tmi_index = getTargeteMenuItemIndex(index);
			TargetedMenuItem item = menu.menuItems[tmi_index];
			re4ctorSection.invokeTarget(item.itemTarget);
		}
	}
	
	private int getTargeteMenuItemIndex(int index){
		// optInt gives 0 for a missing key, and 0 falls back to the row number. For example, with
		// items 0 and 1 hidden the map is {"0":2,"1":3}, so row 1 resolves to 3. A real mapping to
		// 0 only occurs for row 0, where the fallback also gives 0.
		int new_index = itemIndex.optInt(String.valueOf(index));
		if( new_index == 0) new_index = index;
		return new_index;
	}
	
	@Override
	public List<JSONObject> getMenuItemList(){
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Cleared here so mappings from an earlier build with other visible items do not carry
		// over.
		itemIndex = new JSONObject();
		
		try {
			if(addInlineTitle){
				JSONObject item = new JSONObject();
				item.put("type", "inline");
				list.add(item);
			}
			int tmi_index = 0;
			int item_index = 0;
			for (TargetedMenuItem targeted_menu_item: menu.menuItems) {
				JSONObject item = new JSONObject();
				MenuItem mi = (MenuItem)re4ctorSection.getObject(targeted_menu_item.itemId);
				
				// Items the section cannot resolve produce no row but still advance tmi_index
				// below.
				if(mi != null){
					if(shouldDisplayMenuItem(mi)){
						item.put("type", "menuitem");
						item.put("itemTitle", re4ctorSection.getCompiledText(mi.itemLabel));
						
						Drawable draw = re4ctorSection.getDrawable(mi.itemImage);
						if(draw != null){
							// Only BitmapDrawable images are stored on the row; other drawables
							// leave it without "itemImage".
							if(draw instanceof BitmapDrawable){
								item.put("itemImage", draw);
							}
						}
						
						item.put("itemTarget",targeted_menu_item.itemTarget);
						list.add(item);
						itemIndex.put(String.valueOf(item_index), tmi_index);
						item_index++;
					}
				}
				// Counts every item, as the lookup indexes menu.menuItems directly.
				tmi_index++;
			}
		} catch (JSONException e) {
			// json post parsing exceptions
			e.printStackTrace();
		}
		
		return list;
	}

	@Override
	public String getQuestionText() {
		String text = "";
		if(menu instanceof DisplayableObject)
		{
			DisplayableObject dobj = (DisplayableObject)menu;
			text = (String)re4ctorSection.getCompiledText(dobj.objectTitle).toString();
		}
		return text;
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence text = "";
		if(menu instanceof DisplayableObject)
		{
			DisplayableObject dobj = (DisplayableObject)menu;
			// Strips html tags except htmlTagsToKeep before compiling the title.
			String question_text = removeHtml(dobj.objectTitle, htmlTagsToKeep);
			text =  re4ctorSection.getCompiledText(question_text);
		}
		return text;
	}

	public boolean shouldDisplayMenuItem(MenuItem mi) {
		boolean bVisible = checkStates(mi);
		if(bVisible)
			bVisible = mi.getBooleanProperty("ls-visible", true);
		
		return bVisible;
	}

	public boolean checkStates(MenuItem mi) {
		boolean bret = false;
		String lsMenuId = mi.getProperty("ls-menu-id");
		String itemId = mi.getProperty("ls-item-id");
		String stateId = mi.getProperty("ls-state-id");
		// The controller's state for this item's ls-menu-id and ls-item-id is compared with
		// ls-state-id, and a null or empty state counts as "1". An item with ls-state-id "2" and
		// an empty state is hidden; an item with no ls-state-id always passes.
		String new_state = srvController.getSurveyMenuItemStateFromAnswer(lsMenuId, itemId,false);
		if (null == new_state || "".equals(new_state))
			new_state = "1";
		if((null == stateId) || stateId.equalsIgnoreCase(new_state))
		{
			bret = true;
		}
		return bret;
	}
	
	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}
}
