package com.drabevan.say.ui.panel.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import org.json.JSONArray;

/**
 * Panel contract for the rewards screen; formContainsItem tells which optional parts the form
 * asks for.
 */
public interface SayUIPanelRewardInterface extends SayUIInterface {
	boolean hasRewardsData();
	String getLoadingText();
	Bitmap getLogo(Context context);
	String getTotalPoints();
	String getPrizeDrawText();
	JSONArray getRewardItems();
	boolean shouldShowPerksButton();
	void perksButtonPressed();
	boolean formContainsItem(String itemId);
}
