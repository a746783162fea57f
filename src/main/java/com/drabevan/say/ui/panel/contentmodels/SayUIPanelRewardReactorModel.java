/*
 * Backs a rewards panel. Points, prize draw text, the reward list and the perks flag are read from
 * the panel plugin's "rewards" data. The logo and title come from the form and its items through
 * the reactor section. The perks button looks for a "select_cmd" target, first on the form item
 * "myreward_form.perks" and then on the object's own commands, and invokes it only when one is
 * found.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelRewardInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayUIPanelRewardReactorModel
extends SayUIReactorModel 
implements SayUIPanelRewardInterface, SayUIReactorInterface {
	public Form form;
	private SayUIPanelPlugin panelPlugin;
	
	public SayUIPanelRewardReactorModel(Form form, ReactorSection rs) {
		this.form = form;
		re4ctorSection = rs;
		panelPlugin = (SayUIPanelPlugin)rs.getReactorController().getRegisteredPlugin(SayUIPanelPlugin.class);
	}
	
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	/**
	 * The first form item that resolves to an ImageItem supplies the bitmap. If none does, the
	 * result is null.
	 */
	public Bitmap getLogo(Context context) {
		FormItem fi;
		Bitmap img = null;
		
		for (int i = 0; i < form.formItems.length; i++) {
			fi = form.formItems [i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			
			if (cont_obj instanceof ImageItem) {
				ImageItem ii = (ImageItem)cont_obj;
				img = re4ctorSection.getBitmapImage(ii.itemImage);
				break;
			}
		}

		return img;
	}

	public String getTitleText(Context context) {
		String s;
		if (form instanceof DisplayableObject) {
			DisplayableObject dobj = form;
			// A non-empty objectTitle wins; otherwise the "top-title" property is compiled.
			if (dobj.objectTitle != null && !dobj.objectTitle.equals(""))
				s = re4ctorSection.getCompiledText(dobj.objectTitle).toString();
			else
				s = re4ctorSection.getCompiledText(dobj.getProperty("top-title")).toString();
		}
		else
			s = "";
		return s;
	}
	
	public String getTotalPoints() {
		JSONObject rewards_data = panelPlugin.getData("rewards");
		
		// The config property panel_app_company defaults to "gmi". When it is "lsr", ls_points is
		// shown; otherwise total_points is shown. Either one falls back to "0".
		return re4ctorSection.getReactorController().getReactorConfig().
				getProperty("panel_app_company", "gmi").equals("lsr") ? rewards_data.optString("ls_points", "0"):
																																rewards_data.optString("total_points", "0");
	}
	
	public String getPrizeDrawText() {
		String prize_draws = panelPlugin.getData("rewards").optString("ls_prize", "0");
		// A missing ls_prize reads as "0" and takes the no-entries branch. Each branch reads a
		// style string from panel_text_attributes, uses the default given when the style has none,
		// and compiles the result.
		if (prize_draws == null || prize_draws.equals("") || prize_draws.equals("0"))
			return re4ctorSection.getCompiledText(re4ctorSection.getStyleString("no-prize-draw", "panel_text_attributes", "You have no prize draw entries.")).toString();
		else
			return re4ctorSection.getCompiledText(re4ctorSection.getStyleString("has-prize-draw", "panel_text_attributes", "You also have ${ls_prize} prize draw entries.")).toString();
	}
	
	public JSONArray getRewardItems() {
		JSONArray rewards = null;
		
		// Returns null when the plugin or the rewards data is absent, or when "rewards" is not an
		// array.
		if (panelPlugin != null) {
			JSONObject rewards_data = panelPlugin.getData("rewards");
			if (rewards_data != null) {
				rewards = rewards_data.optJSONArray("rewards");
			}
		}
		return rewards;
	}
	
	public boolean shouldShowPerksButton() {
		// Shown only when perks_redemption is exactly "1"; a missing key counts as "0".
		return panelPlugin.getData("rewards").optString("perks_redemption", "0").equals("1");
		}
	
	public boolean hasRewardsData() {
		// Rewards data counts as loaded once total_points is non-empty.
		return !panelPlugin.getData("rewards").optString("total_points").equals("");
	}
	
	public String getLoadingText() {
		// The loading message is chosen by the form's style.
		return re4ctorSection.getReactorController().uiController.getLoadingMessage(form.getStyle()).toString();
	}
	
	public void perksButtonPressed() {
		String target = findCommandTarget("select_cmd", "myreward_form.perks");
		// With no matching command, the button does nothing.
		if (target != null) {
			re4ctorSection.invokeTarget(target);
		}
	}
	
	/**
	 * The matching form item's commands are searched before the object's own commands. In both
	 * places, ids and targets are parallel arrays and the first match wins. It returns null when
	 * nothing matches.
	 */
	private String findCommandTarget(String command, String object_id) {
		if (contentObject instanceof Form) {
			Form f = (Form)contentObject;
			
			for (int i = 0; i < f.formItems.length; i++) {
				FormItem fi = f.formItems[i];
				if (fi.objectId.equals(object_id)) {
					for (int j = 0; j < fi.commandIds.length; j++) {
						if (fi.commandIds[j].equals(command))
							return fi.commandTargets[j];
					}
				}
			}

			DisplayableObject disp_obj = (DisplayableObject)contentObject;
			for (int i = 0; i < disp_obj.commandIds.length; i++) {
				if (disp_obj.commandIds[i].equals(command))
					return disp_obj.commandTargets[i];
			}
		}
		
		return null;
	}
	
	/**
	 * True when any form item's object id equals item_id exactly; the search stops at the first
	 * match.
	 */
	public boolean formContainsItem(String item_id) {
		boolean value = false;
		
		for (FormItem fi: form.formItems) {
			if (fi.objectId.equals(item_id)) {
				value = true;
				break;
			}
		}
		
		return value;
	}
}
