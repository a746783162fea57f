/*
 * Backs a single-choice language picker built from the first ChoiceInput among a form's items. The
 * constructor caches that input's choice items and marks its initial selection as checked;
 * onItemSelected then clears the checked set and checks the tapped item, so exactly one item is
 * checked after any valid selection. When the title bar's OK button is clicked, the target bound
 * to the ok_cmd command is split into words. Subanswer macros become answer packets carrying the
 * language code of the checked item and are sent, and the remaining words are invoked on the
 * section.
 */
package com.drabevan.say.ui.contentmodels;

import android.view.View;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.interfaces.SayUILanguageInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.items.SayUITopTitlebar;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUILanguageReactorModel extends SayUIReactorModel implements SayUILanguageInterface, SayUIReactorInterface {
	
	public Form form = null;
	
	private SayUITopTitlebar topTitleBar = null;
	/**
	 * Holds the objectIds of checked items; setCheckedState keeps each id in it at most once.
	 */
	private ArrayList<String> checkedItems = new ArrayList<String>();
	/**
	 * Cached at construction; getItemIndex and getAnswerPacket index it directly, so the form is
	 * expected to contain a ChoiceInput.
	 */
	private MenuItem[] choiceItems = null;

	public SayUILanguageReactorModel(Form form, ReactorSection rs) {
		super();
		this.form = form;
		this.re4ctorSection = rs;
		// choiceItems must be set before any selection or packet lookup reads it.
		this.choiceItems = getChoiceItems();
		setInitialValue();
	}

	public String getModelObjectId() {
		return contentObject.objectId;
	}

	public String getTitleText() {
		String s = "";
		if (form instanceof DisplayableObject) {
			DisplayableObject dobj = form;
			// A missing or empty title falls back to the top-title property.
			if (dobj.objectTitle == null || dobj.objectTitle.equals("")) {
				s = re4ctorSection.getCompiledText(dobj.getProperty("top-title")).toString();
			} else {
				s = re4ctorSection.getCompiledText(dobj.objectTitle).toString();
			}
		}
		return s;
	}

	private int getItemIndex(String item_id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].objectId.equals(item_id)) {
				return i;
			}
		}
		// -1 means the id is not among the cached choice items.
		return -1;
	}

	public boolean onItemSelected(String item_id) 
	{		
		int position = getItemIndex(item_id);		
		if (position != -1) {
			Console.println("itemSelected position = " + position);
			if (position >= 0 && position < choiceItems.length) {
				String menuitem_obj_id = choiceItems[position].objectId;
				// The custom OK button is shown only when the tapped item was not already checked,
				// and only once a title bar has been attached through setTopTitleBar.
				if (!checkedItems.contains(item_id))
				{
					if (topTitleBar != null)
					{
						topTitleBar.setCustomButtonVisibility(true);
					}
				}
				// Clearing first makes the choice single-select: the new item replaces any earlier
				// one, including the initial selection.
				checkedItems.clear();
				setCheckedState(choiceItems[position].objectId, true);
				// Always true here, because the item was just added to the emptied list.
				return getCheckedState(menuitem_obj_id);
			}
		}
		return false;
	}
	
	public void setCheckedState(String item_id, boolean checked) {
		if (checked) {
			if (!getCheckedState(item_id)) {
				checkedItems.add(item_id);
			}
		} else {
			if (getCheckedState(item_id)) {
				checkedItems.remove(item_id);
			}
		}
	}
	
	public boolean getCheckedState(String item_id) {
		return checkedItems.contains(item_id);
	}

	public MenuItem[] getChoiceItems() {
		for (int i = 0; i < form.formItems.length; i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof ChoiceInput) {
				ChoiceInput ci = (ChoiceInput) cont_obj;
				return ci.choiceItems;
			}
		}
		return null;
	}

	public List<JSONObject> getItemList() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			MenuItem[] choice_items = getChoiceItems();
			// Reads the choice items afresh instead of using the cached array; each becomes an
			// object with id and itemLabel keys.
			for (MenuItem mi : choice_items) {
				JSONObject item = new JSONObject();
				item.put("id", mi.objectId);
				item.put("itemLabel", mi.itemLabel);
				result.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setInitialValue() {

		for (int i = 0; i < form.formItems.length; i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof ChoiceInput) {
				ChoiceInput ci = (ChoiceInput) cont_obj;
				// The initial selection is stored in string form, e.g. 2 becomes "2", so it counts
				// as checked only if a choice item's objectId is that same string.
				setCheckedState("" + ci.initialSelection, true);
			}
		}
	}
	
	private String findCommandTarget(String command) {
		if (contentObject instanceof DisplayableObject) {
			DisplayableObject disp_obj = (DisplayableObject) contentObject;
			// commandIds and commandTargets are parallel arrays: the target at the index of the
			// first matching id is returned.
			for (int i = 0; i < disp_obj.commandIds.length; i++) {
				if (disp_obj.commandIds[i].equals(command)) {
					return disp_obj.commandTargets[i];
				}
			}
		}
		return null;
	}
  
	public void invokeTarget(String target) {
		// Splits on runs of whitespace, so every word is handled on its own.
		String[] targets = target.split("\\s+");
		StringBuffer final_target = new StringBuffer();
		for (int i = 0; i < targets.length; i++) {
			// Each subanswer macro is used up here and sent as a packet instead of being passed
			// on; all other words are joined again with single spaces, in their original order.
			if (Script.isMacro(targets[i], "subanswer")) {
				String obj_id = Script.getFirstParameter(targets[i]);
				String section_id = Script.getSecondParameter(targets[i]);
				AnswerPacket ap = getAnswerPacket(section_id, obj_id);
				if (ap != null) {
					// The section id, when given, is also stored in the packet's answerSection.
					if (section_id != null)
						ap.answerSection = section_id;
					re4ctorSection.getReactorController().sendPacket(ap);
				}
			} else {
				if (final_target.length() > 0)
					final_target.append(" " + targets[i]);
				else
					final_target.append(targets[i]);
			}
		}
		// Invoked even when every word was a macro, in which case the target string is empty.
		re4ctorSection.invokeTarget(final_target.toString());
	}

	public AnswerPacket getAnswerPacket(String section_id, String obj_id) {
		for (int i = 0; i < choiceItems.length; i++) {

			// The first checked item in choice order supplies the language code; with nothing
			// checked the result is null and invokeTarget sends no packet.
			if (getCheckedState(choiceItems[i].objectId)) {
				String lang_code = LumiCompassLibPlugin.getLanguageCodeFromChoiceInput(re4ctorSection, choiceItems[i].getNumericId());
				AnswerPacket ap = new AnswerPacket(section_id, obj_id, lang_code);
				return ap;
			}
		}
		return null;
	}

	private View.OnClickListener onTopTitleBarOKButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the ok_cmd command is handled; with no matching command the click does nothing.
			String target = findCommandTarget("ok_cmd");
			if (target != null) {
				invokeTarget(target);
			}
		}
	};
	
	@Override
	public View.OnClickListener getOkButtonListener() {
		return onTopTitleBarOKButtonClickListener;
	}
	
	@Override
	public void setTopTitleBar(SayUITopTitlebar top_title_bar) {
		topTitleBar = top_title_bar;
	}
	
}
