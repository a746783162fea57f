/*
 * Model contract for a choice or ranking question. The view asks it for the item list, checked
 * states, the checked count, order numbers and display options such as icons, alphabetical scroll,
 * a search bar and more options. It then reports selections and the search filter back to the
 * model. Finally it validates the answer and reads it.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUIChoiceInputInterface extends SayUIQuestionInterface {

	public List<JSONObject> getItemList(boolean isRankingQuestion);

	public boolean displayChoiceIconsOnly();

	public boolean getCheckedState(String itemId);

	public int getCheckedCount();

	public boolean selectChoice(String current_value);

	public boolean validateAnswer();

	public String getValidationErrorString();

	public void checkAlternativeVisibility(Object answer);

	public boolean onItemSelected(String itemId);

	public Object getAnswer();

	public int getOrderNumber(String itemId);

	public boolean isOptionalResponse();

	public boolean mustScrollDown();

	public void removeMustScrollDown();

	public int getIconDisplayHeight();

	public boolean hasChoiceIcons();

	public boolean hasAlphabeticalScroll();

	public boolean hasSearchBar();

	public boolean isRankingQuestion();

	public void setSearchFilterString(String filterString);

	public boolean isShowMoreOptionsEnabled();
	
	public CharSequence getSubtitle();

}
