/*
 * Backs a single- or multi-choice survey question on screen. It holds the set of checked choice
 * ids and builds the item list: items can be generated from earlier answers, randomized, sorted,
 * and filtered by search text and visibility conditions. It also enforces selection limits and
 * exclusive choices, and turns the selection into an AnswerPacket and back. The constructor fixes
 * the item order first (generate, record the original order, randomize, sort), and only then
 * caches choiceItems and applies initial selections, so position-based lookups see the finished
 * order. Taps go through selectChoice into onItemSelected, which edits checkedItems;
 * validateAnswer and getAnswer read that same list. Hooks on the reactor controller can supply a
 * random seed, reset the order and decide item visibility.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.items.SayUIAlphabetHelper;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both ChoiceInput and MultiChoiceInput content objects, switching on the runtime type of
 * contentObject. isMultiChoice controls the selection rules, and the content object type controls
 * how answers are built.
 */
public class SayUIChoiceInputReactorModel extends SayUIReactorModel implements SayUIChoiceInputInterface, SayUIReactorInterface {

	/**
	 * Set from the constructor argument. It selects toggle-many behaviour in onItemSelected, a
	 * default minimum of 0 instead of 1, and no auto-advance.
	 */
	protected boolean isMultiChoice = false;
	/**
	 * True only for a multi-choice object whose "type" property is "ordered". getAnswer then
	 * reports the selection in the order items were checked.
	 */
	protected boolean isOrdered = false;
	/**
	 * Read from "ordered-numeric-tick" (default true) only for ordered questions. It is what
	 * isRankingQuestion returns, and when true the constructor skips sorting.
	 */
	protected boolean orderedNumericTick = false;

	/**
	 * When false, onItemSelected ignores every tap and returns false.
	 */
	boolean selectionEnabled = true;
	/**
	 * Pixel height for choice icons. calculateIconDisplayHeight only ever replaces this default of
	 * 80 with 80 or 160.
	 */
	int iconDisplayHeight = 80;
	/**
	 * Command id cached by checkAnswerCommand from the "choice-answer-cmd" style. When it is null,
	 * answerCmd2 holds the fallback command found by its "__answer" target.
	 */
	protected String answerCmd = null;
	protected String answerCmd2 = null;

	/**
	 * Ids of checked items in the order they were checked. Duplicates are kept out by
	 * setCheckedState. The order gives ranking numbers and the order of comma-joined text answers.
	 */
	private ArrayList<String> checkedItems = new ArrayList<String>();
	/**
	 * Text typed in the search bar. While it is empty or null, searchBarFilteredItem lets every
	 * item through.
	 */
	public String searchFilterString = "";

	/**
	 * Both limits are filled by parseMinMaxSelect. maxSelect's default of Short.MAX_VALUE is what
	 * validateAnswer treats as having no upper limit.
	 */
	int minSelect = 0;
	int maxSelect = 1;
	/**
	 * Cached item array of the content object. It is refreshed from getChoiceItems in the
	 * constructor, getItemList and hasChoiceIcons, and index lookups in onItemSelected and
	 * checkExclusiveItem use it.
	 */
	MenuItem[] choiceItems = null;
	/**
	 * Holds the message from the last failed validateAnswer; it is not cleared when validation
	 * passes.
	 */
	String validationErrorString = "";
	public SurveyController srvController;
	SayUIAlphabetHelper alphabetHelper;
	Locale currentLocale;
	/**
	 * Three states: null means the scroll requirement never applied, true means the user must
	 * still scroll, and false means it has been cleared by removeMustScrollDown.
	 */
	public Boolean mustScrollDown;



	/**
	 * Runs the whole setup in a fixed order. Limits and icon height come first, then generated
	 * items are built, then the original order is recorded, then items are randomized and sorted,
	 * and only after that are choiceItems cached and initial checks applied. Reordering these
	 * steps would cache a stale array or capture an order that is already shuffled.
	 */
	public SayUIChoiceInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc, boolean multi_choice) {
		contentObject = cobj;
	    this.re4ctorSection = rs;
	    this.srvController = sc;
	    isMultiChoice = multi_choice;
	    this.alphabetHelper = new SayUIAlphabetHelper();
	    this.currentLocale = ReactorController.reactorController.rootActivity.getResources().getConfiguration().locale;
		parseMinMaxSelect();
		calculateIconDisplayHeight();

		// The scroll requirement is armed only when the current question has no main answer yet.
		// For a question being revisited, mustScrollDown stays null and never blocks validation.
		boolean must_scroll_down = getStyleFlag("must-scroll-down-flag", false);                    
		if(must_scroll_down) {
	    	AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
	    	if(ap == null)
	    		mustScrollDown = true;
		}


		ChoiceInput ci = getChoiceInput();
		MultiChoiceInput mi = getMultiChoiceInput();

		// Numeric ticks are read only for ordered multi-choice questions; for all others
		// orderedNumericTick stays false, so isRankingQuestion is false.
		if (isMultiChoice && contentObject.getPropertyString("type", "").equals("ordered")){
			isOrdered = true;
			orderedNumericTick = contentObject.getBooleanProperty("ordered-numeric-tick", true);
		}

		// Generation must come before the original order is captured, so generated items are part
		// of the order that randomizing returns to.
		createItemsGeneratedQuestion(mi);

		// The hook data map is both input and output: listeners may write "randomSeed" and
		// "reset_choice_order" into it. A null seed means randomizeItems uses an unseeded Random.
		String random_seed = null;
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("randomSeed", null);
		hook_data.put("content_object", contentObject);
		re4ctorSection.getReactorController().getHookManager().throwHook("getChoiceItemRandomSeed", hook_data);
		random_seed = (String)hook_data.get("randomSeed");
		
		// A missing "reset_choice_order" entry leaves reset_order false, so items that were
		// already shuffled keep their order.
		boolean reset_order = false;
		Boolean reset_order_value = (Boolean)hook_data.get("reset_choice_order");
		if(reset_order_value != null)
			reset_order = reset_order_value;
		
		// The original order is recorded only if none is stored yet, so every later reshuffle
		// starts from the same baseline.
		if(ci != null)
			ci.originalItemOrder = getOriginalItemOrder(ci.getItems(), ci.originalItemOrder);
		else if(mi != null)
			mi.originalItemOrder = getOriginalItemOrder(mi.getItems(), mi.originalItemOrder);
		
		// Sorting runs after randomizing and overrides the shuffled order for non-anchored items
		// whenever a choice-sort is set. Ranking questions skip the sort, so their items stay in
		// randomized or authored order.
		randomizeChoiceInput(contentObject, random_seed, reset_order);

		if(!isRankingQuestion()) {
			sortChoiceInput(contentObject);
		}

		// now that we've randomized the order,
		// we can finally get the final array of choice items
		choiceItems = getChoiceItems();

		// searchFilterString is still empty at this point, so the search check lets every item
		// through; only excluded items are skipped when applying initial selections.
		for(MenuItem item : choiceItems) {
			if(!item.isExcluded) {
				if(!searchBarFilteredItem(item)) {
					// If an item doesn't appear in the search list
					// we shouldn't set the selection
					if((getChoiceInput() != null) && (getChoiceInput().getObjectType() == 6)){
						// For a ChoiceInput of object type 6, the preselection comes from
						// initialSelection (used as an id string) instead of each item's
						// isSelected flag. The same id is set once per visible item, and
						// setCheckedState ignores the repeats.
						if (getChoiceInput().initialSelection > 0)
							setCheckedState(Integer.toString(getChoiceInput().initialSelection), true);
					}
					else
						setCheckedState(item.objectId, item.isSelected);
				}
			}
		}
	}

	/**
	 * A null flag reads as false, so questions that never armed the scroll rule pass this check.
	 */
	@Override
	public boolean mustScrollDown() {
    	return mustScrollDown == null? false:mustScrollDown;
    }
    
	/**
	 * After clearing the flag, it re-fires the answer-command hook from cached command ids (no
	 * refetch), letting listeners react now that the answer can be valid.
	 */
	@Override
    public void removeMustScrollDown() {
    	mustScrollDown = Boolean.FALSE;
    	checkAnswerCommand(false);
    }

	public ChoiceInput getChoiceInput() {
		return (contentObject instanceof ChoiceInput) ? (ChoiceInput)contentObject : null;
	}

	public MultiChoiceInput getMultiChoiceInput() {
		return (contentObject instanceof MultiChoiceInput) ? (MultiChoiceInput)contentObject : null;
	}

	/**
	 * Returns the live array held by the content object, not a copy; it is null when the object is
	 * neither input type.
	 */
	public MenuItem[] getChoiceItems() {
		return (getChoiceInput() != null) ? getChoiceInput().choiceItems :
			(getMultiChoiceInput() != null) ? getMultiChoiceInput().choiceItems : null;
	}


	@Override
	public boolean getCheckedState(String item_id) {
		return checkedItems.contains(item_id);
	}

	/**
	 * True only when exactly one item is checked and that item is in the exclusive list. An
	 * exclusive item checked together with others does not count.
	 */
	public boolean isExclusiveSelected() {
		boolean is_exclusive_selected = false;
		if(this.getCheckedCount() == 1) {
			String selected_item_id = checkedItems.get(0);
			is_exclusive_selected = isItemExclusive(selected_item_id);
		}
		return is_exclusive_selected;
	}

	/**
	 * The exclusive list is the comma-separated PROPERTY_EXCLUSIVE value matched by exact string,
	 * so with "98,99" only ids "98" and "99" qualify. Spaces after the commas would stop a match.
	 */
	public boolean isItemExclusive(String item) {
		boolean is_exclusive = false;
		// do pre-processing to see which items can be
		// selected at the same time

		if(contentObject.getProperty(PROPERTY_EXCLUSIVE) != null) {
			String[] exclusive_ids = contentObject.getProperty(PROPERTY_EXCLUSIVE).split(",");

			for(String eid : exclusive_ids) {
				if(eid.equals(item)) {
					is_exclusive = true;
					break;
				}
			}
		}
		return is_exclusive;
	}

	@Override
	public int getCheckedCount() {
		return checkedItems.size();
	}


	/**
	 * Keeps checkedItems free of duplicates, and removing an unchecked id does nothing. A new
	 * check goes to the end of the list, which sets its ranking position.
	 */
	public void setCheckedState(String item_id, boolean checked) {
		if (checked) {
			// add to list of checked items
			if (!getCheckedState(item_id))
				checkedItems.add(item_id);
		}
		else {
			// remove from list of checked items
			if (getCheckedState(item_id))
				checkedItems.remove(item_id);
		}
	}

	/**
	 * Gives a 1-based position in check order. An unchecked item gives 0 because indexOf returns
	 * -1. For example, checking "5" then "2" gives "2" order number 2.
	 */
	@Override
	public int getOrderNumber(String item_id) {
		return (checkedItems.indexOf(item_id) + 1);
	}

	/**
	 * The array is parallel to getChoiceItems, so it follows the current (randomized or sorted)
	 * item order rather than checkedItems order.
	 */
	public boolean[] getCheckedStateArray() {
		MenuItem[] items = getChoiceItems();
		boolean[] checklist = new boolean[items.length];
		for(int i=0; i<checklist.length; i++) {
			checklist[i] = getCheckedState(items[i].objectId);
		}
		return checklist;
	}

	/**
	 * Single-choice questions need one answer unless "optional_response" is set, and multi-choice
	 * questions default to none. An explicit "min_select" then overrides either default.
	 */
	protected void parseMinMaxSelect() {

		// Parse the properties of this
		// option question

		minSelect = 0;

		if(!isMultiChoice) {
			boolean optional_response = contentObject.getBooleanProperty("optional_response", false);

			if(!optional_response)
				minSelect = 1;
		}

		// A missing property makes Integer.parseInt(null) throw a NumberFormatException, which is
		// swallowed. An absent or non-numeric value therefore keeps the default computed above.
		try {
			minSelect = Integer.parseInt(contentObject.getProperty("min_select"));
		}
		catch(Exception e) {

		}


		// perform maxSelect parsing
		maxSelect = Short.MAX_VALUE;
		// Same pattern as min_select: when "max_select" is absent or not a number, maxSelect stays
		// at Short.MAX_VALUE (32767).
		try {
			maxSelect = Integer.parseInt(contentObject.getProperty("max_select"));
		}
		catch(Exception e) {

		}
	}

	public int getMinSelect() {
		return minSelect;
	}

	public int getMaxSelect() {
		return maxSelect;
	}

	/**
	 * A tap is accepted when there is still room under maxSelect, when the item is already checked
	 * (so it can be unchecked), or when the item is exclusive (checking it clears the others).
	 * With max 2 and two checked, a third normal item is refused. The method returns true whenever
	 * onItemSelected was called, even if that call changed nothing.
	 */
	@Override
	public boolean selectChoice(String itemId) {
		boolean is_selected = isItemSelected(itemId);
		boolean is_item_exclusive = isItemExclusive(itemId);

		// We will not try to select the item if
		// 1. The item has not yet been selected and the maxSelectCount has been reached,
		// without this item being exclusive
		// 2. The item is already selected
		// Basically we only select the item if it can be selected
		if((getMaxSelect() > getCheckedCount() || is_selected || is_item_exclusive)) {
			// The item can be selected!
			onItemSelected(itemId);

			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public Bitmap getQuestionImage(Context context) {
		Bitmap img = null;
		String qimg = contentObject.getPropertyString("qimg", null);
		if(qimg != null) {
			img = re4ctorSection.getBitmapImage(qimg);
		}

		return img;
	}	

	@Override
	public String getQuestionText() {
		String s = "";
		if (contentObject instanceof DisplayableObject) {
	        DisplayableObject dobj = (DisplayableObject)contentObject;
	        // Getting ObjectTitle
	        s = re4ctorSection.getCompiledText(dobj.objectTitle).toString();
		      
		}
		return s;
	}

	/**
	 * Unlike getQuestionText, the title first has HTML tags removed except those in
	 * htmlTagsToKeep, and then it goes through the section's text compiler.
	 */
	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence html_text = "";
		
		if (contentObject instanceof DisplayableObject) {
	        DisplayableObject dobj = (DisplayableObject)contentObject;
	        // Getting ObjectTitle
	        String question_text = removeHtml(dobj.objectTitle, this.htmlTagsToKeep);
	        html_text = re4ctorSection.getCompiledText(question_text);
		}
		
		
		return html_text;
	}
	
	/**
	 * Returns an empty string when no "subtitle-text" style is set.
	 */
	@Override
	public CharSequence getSubtitle() {
		String subtitle = this.getStyleValue("subtitle-text");
		return subtitle != null? re4ctorSection.getCompiledText(subtitle) : "";
	}
	
	/**
	 * Builds one JSON row per visible item, with an optional leading "inline" header row flagging
	 * the question image and search bar. Excluded items and items failing the current search
	 * filter are left out. If a JSONException occurs, the rows built so far are still returned.
	 */
	@Override
	public List<JSONObject> getItemList(boolean add_inline_title) {

		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		try {
			if(add_inline_title) {
				JSONObject item = new JSONObject();
				item.put("type", "inline");
				if(contentObject.getPropertyString("qimg", null) != null) 
					item.put("hasQuestionImage", true);

				if(hasSearchBar()) {
        			item.put("hasSearchBar", true);
        		}
				list.add(item);
			}

			// Refreshes the cached array, since visibility checks or generation may have changed
			// the content object's items since construction.
			choiceItems = getChoiceItems();

			for(MenuItem mi : choiceItems) {

				if(!mi.isExcluded && !searchBarFilteredItem(mi)) {
	
	    			JSONObject item = new JSONObject();
	
	    			item.put("type", "input");
	    			item.put("id", mi.objectId);
	    			item.put("itemLabel", re4ctorSection.getCompiledText(mi.itemLabel));
	
	    			Drawable draw = re4ctorSection.getDrawable(mi.itemImage);
	
	    			// Only BitmapDrawable images go into the row, as the drawable object itself,
	    			// so rows with other drawable types show no image.
	    			if(draw != null && (draw instanceof BitmapDrawable)) {
	    				item.put("itemImage", (BitmapDrawable)draw);
	    			}
	    			list.add(item);
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Returns true when the item must be hidden, that is, when a search text is active and the
	 * label does not match it. Without a search bar or with empty search text, nothing is hidden.
	 */
	protected boolean searchBarFilteredItem(MenuItem item) {

		if(hasSearchBar() && searchFilterString != null && !searchFilterString.equals("")) {

			String item_label = item.itemLabel;
			String search_string = searchFilterString;

			// We convert Chinese to Pinyin, provided that
			// the filter string is in fact unconverted Chinese
			if("zh".equals(currentLocale.getLanguage())) {
				// search for a filter string that is in mixed Chinese/Western characters
				boolean chinese_characters_only = true;
				// Pinyin conversion happens only when the search text contains at least one
				// non-CJK character. Text made only of Chinese characters is matched against the
				// label directly, while Latin or mixed input is compared on pinyin for both sides.
				for(int i=0; i<search_string.length(); i++) {
					if(Character.UnicodeBlock.of(search_string.charAt(i)) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
						chinese_characters_only = false;
						break;
					}
				}

				if(!chinese_characters_only) {
					search_string = alphabetHelper.chineseToPinyin(search_string);
					item_label = alphabetHelper.chineseToPinyin(item_label);
				}
			}

			// Korean search lowercases with the current locale and defers to jamo matching, so
			// partially typed syllables can still match.
			if("ko".equals(currentLocale.getLanguage())) {
				return doKoreanSearch(search_string.toLowerCase(currentLocale), item_label.toLowerCase(currentLocale));
			}
			else {
				// The default path is a case-insensitive substring test, lowercased with the
				// default locale. For example, search "app" keeps "Pineapple" and hides "Pear".
				if(!item_label.toLowerCase().contains(search_string.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decomposes the search text into jamo and tests it as a prefix of the jamo form of every
	 * suffix of the label. Label "abc" is tried as "abc", "bc" and "c". Returns false (keep) on
	 * the first hit and true (hide) when no suffix matches.
	 */
	private boolean doKoreanSearch(String search_string, String item_label) {
		String jamo = alphabetHelper.hangulToJamo(search_string);

		// loop through item label, and check every start point
		// for a match!
		for(int i=0; i<item_label.length(); i++) {
			// Each suffix is converted separately rather than slicing a converted label, so a
			// match always starts at a syllable boundary of the label.
			String to_compare_with = alphabetHelper.hangulToJamo(item_label.substring(i));

			if(to_compare_with.startsWith(jamo)) {
				// item matches the search string
				return false;
			}
		}
		return true;
	}

	@Override
	public void setSearchFilterString(String search_string) {
		this.searchFilterString = search_string;
	}	

  @Override
  public void invokePreviousButton() {
    srvController.previous(contentObject, false);
  }
  
  /**
   * The answer must be an AnswerPacket, because the cast fails otherwise. It is saved before
   * navigating, so the next screen sees it.
   */
  @Override
  public void invokeNextButton(Object answer) {
	  AnswerPacket ap = (AnswerPacket)answer;
    srvController.saveAnswer(ap);
    srvController.next(contentObject);
  }
  
  @Override
  public void invokeMenuButton() {
    ReactorController.reactorController.rootActivity.openOptionsMenu();
  }

  /**
   * Looks up the stored answer for the current question's main answer id and restores checks from
   * it. It needs srvController to be a SurveyInstance, and it returns an empty string in every
   * case.
   */
  @Override
  public String setInitialValueFromAnswerPacket() {
	  if(srvController != null) {
		  // The cast to SurveyInstance is needed to reach getAnswer by id from the controller.
		  AnswerPacket ap = ((SurveyInstance)srvController).getAnswer(srvController.getCurrentlyShowingQuestion().getMainAnswerId());
		  if(ap != null) {
			    setInitialValueFromAnswerPacket(ap);
		  }
	  }
	  return "";
  }

  /**
   * Rebuilds checkedItems from a saved packet: the list is cleared first, then filled by a rule
   * chosen from the input type, the packet type and whether the object has "has-include". A null
   * packet leaves the current checks untouched.
   */
  public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
    Console.w("ChoiceInputViewController.setInitialValueFromAnswerPacket() - AnswerPacket is " + ap);

    if(ap == null) {
    	Console.w("AnswerPacket is null");
    } else {
	    // Clearing first makes the restore a full replace, so checks made before the restore do
	    // not survive.
	    checkedItems.clear();
	      ChoiceInput ci = getChoiceInput();
	      MultiChoiceInput mi = getMultiChoiceInput();
	      // Single choice accepts packet types 10 and 9. Any other type, or an object of neither
	      // input type, falls through to the mismatch warning below.
	      if((ci != null) && ((ap.getType() == 10) || (ap.getType() == 9))) {
	    	  // Without "has-include" each item is checked from the packet's selection flag for
	    	  // its numeric id. With it, inputAnswer holds the chosen object id as text, which is
	    	  // the form getTextAnswerPacket writes.
	    	  if (!ci.hasProperty("has-include")){
		        for(int i=0; i<ci.choiceItems.length; i++) {
		          setCheckedState(ci.choiceItems[i].objectId, ap.isSelected(ci.choiceItems[i].getNumericId()));
		        }
	    	  } else {
	    		if (ap.inputAnswer != null){
	    	        for(int i=0; i<ci.choiceItems.length; i++) {
	    		          if (ci.choiceItems[i].objectId.equals(ap.inputAnswer))
	    		        	  setCheckedState(ci.choiceItems[i].objectId, true);
	    		     }
	    		}
	    	  }
	      } else if(mi != null) {
		        // Multi-choice accepts packet types 45 and 9 here; type 37 is handled separately
		        // below.
		        if((ap.getType() == 45) || (ap.getType() == 9)) {
		        	// Each id in answerIds is matched to the item with the same numeric id and
		        	// checked from the packet's flag. Ids that match no item are skipped.
		        	if (!mi.hasProperty("has-include")){		        		
		        		for(int j=0; j<ap.answerIds.length; j++) {
					        for(int i=0; i<mi.choiceItems.length; i++) {
					            if(mi.choiceItems[i].getNumericId() == ap.answerIds[j]) {
					              setCheckedState(mi.choiceItems[i].objectId, ap.isSelected(mi.choiceItems[i].getNumericId()));
					              break;
					            }
					         }
		        		}
		        		if (ap.inputAnswer != null) {
		        			String[] answers = ap.inputAnswer.split(",");
		        			answers[answers.length-1].trim();
		                }		        		
		        	} else {
		        		// In text form, inputAnswer is the comma-joined id list that
		        		// getTextAnswerPacket produces, such as "3,1". Each id checks the item
		        		// with that object id, in that order, which restores the check order for
		        		// ranking.
		        		if (ap.inputAnswer != null) { 
		        			String[] answers = ap.inputAnswer.split(",");
		        			for (int i=0; i<answers.length; i++) {
		        				String answer = answers[i];
			        			for(int j=0; j<mi.choiceItems.length; j++) {
							          if (mi.choiceItems[j].objectId.equals(answer))
							        	  setCheckedState(mi.choiceItems[j].objectId, true);
							     }
		        			}
		        		}
		        	}
		        } if (ap.getType() == 37) { // means if has generated
                	// Reverses the grouped packet built by getAnswer. Each item finds the
                	// sub-packet whose answerId equals its stored question id and reads the flag
                	// for its stored choice id, which must be numeric. Any exception is printed
                	// and ends the restore early, leaving the checks made so far.
                	try {
                		for(int i=0; i<mi.choiceItems.length; i++) {
                			String qid = mi.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY);
                    		for(int j=0; j<ap.ansPackets.length; j++) {
                        		AnswerPacket mca = (AnswerPacket)ap.ansPackets[j];
                        		if(mca.answerId.equals(qid)) {
                                	setCheckedState(mi.choiceItems[i].objectId, mca.isSelected(Integer.parseInt(mi.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY))));
                        		}
                    		}
                		}
                	} catch(Exception e) {
                		e.printStackTrace();
                	}
                }
	      } else {
	        Console.w("AnswerPacket type and input type does not match. AnswerPacket type = " + ap.getType() + ", input class = " + contentObject.getClass().getName());
	      }
    }
  }

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	/**
	 * Picks the packet form in a set order. An object with "has-include" tries a text packet
	 * first, single choice sends a numeric id, generated multi-choice sends grouped packets,
	 * ordered questions send ids in check order or text, and the rest send a selection array. The
	 * result is null when contentObject is neither input type.
	 */
	@Override
	public Object getAnswer() {
		Object answer = null;
		String section_id = re4ctorSection.getId();
		
		// getTextAnswerPacket never returns null, so for these objects the text packet is always
		// the answer.
		if (this.contentObject.hasProperty("has-include")) {	
			answer = getTextAnswerPacket(section_id);
			if (answer != null) return answer;
		} 
		ChoiceInput ci = getChoiceInput();
	    // getSingleChoiceAnswer gives -1 when nothing is checked or the checked id is not numeric.
	    if(ci != null) {
	    	answer = ci.getAnswer(section_id, getSingleChoiceAnswer(), null);
	    } else {
	      MultiChoiceInput mi = getMultiChoiceInput();
	      if(mi == null) {
	    	  
	      } else if(mi.getProperty("generate-from-answer") != null) {
	    	// create a grouped answer packet
	    		ArrayList<Object[]> groups = new ArrayList<Object[]>();
	    		// Items are grouped by their stored source question id, and each group becomes one
	    		// sub-packet listing that question's choice ids and their checked flags. Items
	    		// with ids "q.a", "q.b", "q.a" give two groups.
	    		int i;
	    		for(i=0; i<mi.choiceItems.length; i++) {
	        		addToGroupAnswer(groups,
	        			mi.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY),
	        			mi.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY),
	        			getCheckedState(mi.choiceItems[i].objectId));
	    		}
	    		
	    		// Groups keep the order in which each question id was first seen among the items.
	    		ReactorPacket[] aps = new ReactorPacket[groups.size()];
	    		for(i=0; i<aps.length; i++) {
	    		aps[i] = getGroupedAnswerPacket(
	        			(Object[])groups.get(i),
	        			section_id);
	    		}
	    		answer = new AnswerPacket(section_id, mi.objectId, aps);
	    	} else {
	          if(isOrdered) {
		  				// With "ranking-multichoiceanswer" the packet lists checked ids in check
		  				// order, each flagged true. For example, checks "4" then "2" give ids
		  				// [4,2]. A non-numeric id is logged and sent as -1.
		  				if(contentObject.getBooleanProperty("ranking-multichoiceanswer", false)) {
					          	int[] ids = new int[checkedItems.size()];
					          	boolean[] checks = new boolean[ids.length];
					          	
					          	for(int i = 0; i < ids.length; i++) {
					          		checks[i] = true;

					            try {
					            ids[i] = Integer.parseInt((String) checkedItems.get(i));
					            }
					            catch (NumberFormatException e) {
					            	Console.w("non-numeric choice id in " + contentObject.objectId + " " + checkedItems.get(i));
					            	ids[i] = -1;
					            }
					          	}
	
					          	answer = new AnswerPacket(section_id, getMultiChoiceInput().objectId, ids, checks);
		  				} else {
		  					// store answer in textcode form
		  					answer = getTextAnswerPacket(section_id);
		  				}
	          } else {
		    	// Plain multi-choice sends one flag per item in current item order, as built by
		    	// getCheckedStateArray.
		    	boolean[] selects = getCheckedStateArray();
		        answer = mi.getAnswer(section_id, selects, null, null);
	          }
	        }
	    }

		return answer;
	}
	
	/**
	 * Single choice stores the checked object id, or an empty string when none is checked.
	 * Multi-choice joins checkedItems with commas in check order, so checks "3" then "1" give
	 * "3,1" and no checks give "".
	 */
	public AnswerPacket getTextAnswerPacket(String section_id) {
		AnswerPacket textAnswerPacket;
		ChoiceInput ci = getChoiceInput();
		if(ci != null) {
			textAnswerPacket =  new AnswerPacket(section_id, getChoiceInput().objectId, getSingleChoiceAnswerText());
		} else {
	    	String answer_string = "";
	    	for(int i = 0; i < checkedItems.size(); i++) {
	    		if(answer_string.equals(""))
	    			answer_string = (String) checkedItems.get(i);
	    		else
	    			answer_string += "," + (String)checkedItems.get(i);
	    	}
			textAnswerPacket =  new AnswerPacket(section_id, getMultiChoiceInput().objectId, answer_string);
		}
		return textAnswerPacket;
	}

	/**
	 * Converts the text answer to an int, falling back to -1 when nothing is checked, the id is
	 * not numeric, or the object is not a ChoiceInput.
	 */
	public int getSingleChoiceAnswer() {
		int ci_answer = -1;
		String s = getSingleChoiceAnswerText();
		if (s != null) {
			try {
				ci_answer = Integer.parseInt(s);
			} catch(NumberFormatException e) {
			}
		}
		return ci_answer;
	}

	/**
	 * Scans items in display order and returns the first checked one, so the result follows item
	 * order rather than check order. It returns "" when none is checked and null when the object
	 * is not a ChoiceInput.
	 */
	public String getSingleChoiceAnswerText() {
		String ci_answer = null;
		ChoiceInput ci = getChoiceInput();
		if(ci != null) {
			String selected_id = "";
			for(int i=0; i<ci.choiceItems.length; i++) {
				if(getCheckedState(ci.choiceItems[i].objectId)) {
					selected_id = ci.choiceItems[i].objectId;
					break;
				}
			}
			ci_answer = selected_id;
		}
		return ci_answer;
	}

	/**
	 * Each group is an Object[3]: the question id, a Vector of choice id strings, and a parallel
	 * Vector of Boolean flags. Groups are found by a linear search on the question id, and a new
	 * one is added when no match exists.
	 */
	void addToGroupAnswer(ArrayList<Object[]> groups, String qid, String cid, boolean selected) {
		Object[] answergroup = null;
		for(int i=0; i<groups.size(); i++) {
			Object[] check_item = (Object[])groups.get(i);
			if(check_item[0].equals(qid)) {
				answergroup = check_item;
				break;
			}
		}
		
		if(answergroup == null) {
			// create the grouped answer packet if not yet existing
			answergroup = new Object[3];
			answergroup[0] = qid;
			answergroup[1] = new Vector();
			answergroup[2] = new Vector();
			groups.add(answergroup);
		}
		
		((Vector)answergroup[1]).addElement(cid);
		((Vector)answergroup[2]).addElement(selected ? new Boolean(true) : new Boolean(false));
	}

	/**
	 * Turns one group into a packet for that question id. The choice ids must be numeric strings,
	 * because Integer.parseInt throws otherwise and nothing here catches it.
	 */
	AnswerPacket getGroupedAnswerPacket(Object[] answergroup, String section_id) {
		Vector cidlist = (Vector)answergroup[1];
		Vector sellist = (Vector)answergroup[2];
		
		int[] cids = new int[cidlist.size()]; 
		boolean[] sels = new boolean[cids.length];
		for(int i=0; i<cids.length; i++) {
			cids[i] = Integer.parseInt((String)cidlist.elementAt(i));
			sels[i] = ((Boolean)sellist.elementAt(i)).booleanValue();
		}
		return new AnswerPacket(section_id, (String)answergroup[0], cids, sels);
	}

	/**
	 * Runs only when an item was just checked, not unchecked. Checking an exclusive item unchecks
	 * every other item, and checking a normal item unchecks any checked exclusive ones. With
	 * exclusive "99", checking 99 clears 1 and 2, and checking 1 afterwards clears 99.
	 */
	private void checkExclusiveItem(int position, boolean set_checked) {
		if(contentObject.getProperty(PROPERTY_EXCLUSIVE) != null) {
			if(set_checked) {
				String[] single = contentObject.getProperty(PROPERTY_EXCLUSIVE).split(",");
				MenuItem[] items = getChoiceItems();
				if(items != null) {
					MenuItem check_item = choiceItems[position];
					
					for(int i=0; i<single.length; i++) {
						// check all exclusive items 
						// check if the selected item is part of the exclusive items
						
						if(single[i].equals(check_item.objectId)) {
							// exclusive item is checked, uncheck all other items
							for(int j=0; j<items.length; j++) {
								if(!items[j].objectId.equals(check_item.objectId)) {
									setCheckedState(items[j].objectId, false);
								}
							}
						}
						else {
							// exclusive item is not checked
							// so uncheck items from the exclusive list
							for(int j=0; j<items.length; j++) {
								// An exclusive id that is not the tapped item is unchecked. This
								// also clears other exclusive items when the tapped item is itself
								// exclusive.
								if(items[j].objectId.equals(single[i]) && getCheckedState(items[j].objectId)) {
									setCheckedState(items[j].objectId, false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * With try_fetch true, the command ids are re-read from style and targets; with false, the
	 * cached ids are reused. The "answerCommandStateChanged" hook fires with an empty map whenever
	 * either id is set, and not at all when both are null.
	 */
	public void checkAnswerCommand(boolean try_fetch) {
		if(try_fetch) {
			answerCmd = getStyleValue("choice-answer-cmd");
		}
		if(answerCmd != null) {
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			re4ctorSection.getReactorController().getHookManager().throwHook("answerCommandStateChanged", hook_data);
		}
		else {
			// If we don't have an "choice-answer-cmd" style value
			// we should still check for commands with __answer as its target
			if(try_fetch) {
				// The fallback lookup runs only when there is no "choice-answer-cmd" style, so
				// answerCmd2 can keep an older value while answerCmd is set.
				answerCmd2 = getCommandIdContainingTarget("__answer");
			}
			if(answerCmd2 != null) {
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				re4ctorSection.getReactorController().getHookManager().throwHook("answerCommandStateChanged", hook_data);
			}
		}
	}
	
	/**
	 * commandIds and commandTargets are parallel arrays on the displayable object. The first
	 * command whose target contains the given target wins, and null means no match. contentObject
	 * must be a DisplayableObject, or the cast fails.
	 */
	@Override
	public String getCommandIdContainingTarget(String target) {
		DisplayableObject dobj = (DisplayableObject)contentObject;
		String command_id = null;
		
		for(int i=0; i<dobj.commandIds.length; i++) {
			if(doesTargetContainTarget(dobj.commandTargets[i], target, true)) {
				command_id = dobj.commandIds[i];
				break;
			}
		}
		return command_id;
	}
	
	/**
	 * Returns the stored order when one exists. Otherwise it records the current item ids, so this
	 * should run before any shuffling to capture the authored order.
	 */
	private String[] getOriginalItemOrder(MenuItem[] items, String[] original_order) {
		if(original_order == null || original_order.length == 0) {
			original_order = new String[items.length];
			for(int i=0; i<items.length; i++) {
				original_order[i] = items[i].objectId;
			}
		}
		return original_order;
	}
	
	/**
	 * Sorts the content object's items in place, at most once per object, guarded by itemsSorted.
	 * "none" and a missing property both mean no sorting. Anchors, numbers-last and icon-only mode
	 * are read from properties and passed to sortMenuItems.
	 */
	public static void sortChoiceInput(ContentObject co) {
		if(co != null) {
			String choice_sort = co.getProperty(PROPERTY_CHOICE_SORT);
			if(CHOICE_SORT_NONE.equals(choice_sort)) 
				choice_sort = null;
			
			if(choice_sort != null) {
		
				String numbers_last = co.getProperty("numbers-last");
				boolean put_numbers_last = false;
				if(numbers_last != null && numbers_last.equals("1"))
					put_numbers_last = true;
				
				boolean display_choice_icons_only = false;
				if(co.getProperty("choice_icon_height") != null)
					display_choice_icons_only = true;
				
				String[] anchor;
				if(co.getProperty(PROPERTY_ANCHOR) != null)
					anchor = co.getProperty(PROPERTY_ANCHOR).split(",");
				else
					anchor = new String[0];
				
				// itemsSorted is set even when sortMenuItems returns the items unchanged (for
				// example in icon-only mode), so a later call will not try again.
				if(co instanceof ChoiceInput) {
					ChoiceInput ci = (ChoiceInput)co;
					if(!ci.itemsSorted) {
						ci.choiceItems = sortMenuItems(choice_sort, ci.choiceItems, anchor, put_numbers_last, display_choice_icons_only);
						ci.itemsSorted = true;
					}
				}
				else if(co instanceof MultiChoiceInput) {
					MultiChoiceInput mi = (MultiChoiceInput)co;
					if(!mi.itemsSorted) {
						mi.choiceItems = sortMenuItems(choice_sort, mi.choiceItems, anchor, put_numbers_last, display_choice_icons_only);
						mi.itemsSorted = true;
					}
				}
			}
		}
	}
	
	/**
	 * Sorts labels with a Collator using canonical decomposition, so accented and composed forms
	 * compare by locale rules. Icon-only mode and unknown sort values produce no comparator and
	 * return the items unchanged. Anchored items keep their original positions while the rest are
	 * sorted around them.
	 */
	public static MenuItem[] sortMenuItems(String choice_sort, MenuItem[] items, String[] anchor, boolean put_numbers_last, boolean display_choice_icons_only) {
		Comparator<MenuItem> comp = null;
		final Collator col = Collator.getInstance();
		col.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		// Ascending sort
		if(CHOICE_SORT_ASC.equals(choice_sort) && !display_choice_icons_only) {
			// A final copy is needed so the anonymous comparator can read the flag.
			final boolean put_numbers_last_final = put_numbers_last;
			comp = new Comparator<MenuItem>() {
				@Override
				public int compare(MenuItem lhs, MenuItem rhs) {
					int result;
					// In numbers-last mode, empty labels go last and labels starting with a letter
					// come before those that do not. Labels of the same kind use the collator. For
					// example, "Apple" sorts before "7 Up", and "Banana" before "Cherry".
					if(put_numbers_last_final) {
						if(lhs.itemLabel.length() == 0)
							return 1;
						if(rhs.itemLabel.length() == 0)
							return -1;
						// check whether each lhs and rhs
						// start with letters
						boolean lhsStartsWithLetter
							= Character.isLetter(lhs.itemLabel.charAt(0));
						boolean rhsStartsWithLetter
							= Character.isLetter(rhs.itemLabel.charAt(0));
							
						if((lhsStartsWithLetter && rhsStartsWithLetter) || 
							(!lhsStartsWithLetter && !rhsStartsWithLetter)) {
							// they start with the same: compare normally
							result = col.compare(lhs.itemLabel, rhs.itemLabel);
						}
						else {
							if(lhsStartsWithLetter)
								return -1;
							else
								return 1;
						}
					}
					else {
						result = col.compare(lhs.itemLabel, rhs.itemLabel);
					}
					return result;
				}
			};
		}
		// Descending sort
		else if(CHOICE_SORT_DESC.equals(choice_sort) && !display_choice_icons_only) {
			// Descending simply swaps the collator arguments; numbers-last is not applied here.
			comp = new Comparator<MenuItem>() {
				@Override
				public int compare(MenuItem lhs, MenuItem rhs) {

					return col.compare(rhs.itemLabel, lhs.itemLabel);
				}
			};
		}
		
		if(comp != null) {
		
			// anchorstore is indexed by each anchored item's original position, which lets it be
			// put back into the same slot after sorting.
			MenuItem[] anchorstore = new MenuItem[items.length];
			
			// note: to preserve item positions
			// we shall convert the items to an array of type List
			List<MenuItem> tempitems = new ArrayList<MenuItem>();
			
			// Removal goes from the highest index down so earlier removals do not shift the
			// positions still to be removed. For example, with [A,B,C,D] and anchor D, the list
			// becomes [A,B,C].
			if(anchor.length > 0) {
				// Sort the anchor array so we can directly compare them to the array of MenuItems
				Arrays.sort(anchor);
				
				// Transfer all the choiceitems to the array
				tempitems.addAll(Arrays.asList(items));
				
				// Get the anchor items
				for(int i=0; i<anchor.length; i++) {
					for(int mii=0; mii<items.length; mii++) {
						if(items[mii].objectId.equals(anchor[i])) {
							anchorstore[mii] = items[mii];
						}
					}
				}
	
				// Then delete all the anchor items from
				// the temporary array of items
				for(int i=anchorstore.length - 1; i>=0; i--) {
					if(anchorstore[i] != null) {
						tempitems.remove(i);
					}
				}
			}
			
			// Re-inserting in ascending index order puts each anchor back at its old index. Sorted
			// [C,A,B] with D anchored at 3 gives [C,A,B,D].
			if(tempitems.size() > 0) {
	
				Collections.sort(tempitems, comp);
				
				/* insert all items back into array */
				for(int i=0; i<anchorstore.length; i++) {
					if(anchorstore[i] != null) {
						/* put anchored elements back */
						tempitems.add(i, anchorstore[i]);
					}
				}
	
				items = tempitems.toArray(new MenuItem[tempitems.size()]);
			}
			else {
				// With no anchors the temporary list was never filled, so this branch sorts the
				// whole array in place.
				Arrays.sort(items, comp);
			}
		}
		
		return items;
	}
	
	/**
	 * Shuffles the object's items in place only when the "randomize" property is exactly "1".
	 * itemsRandomized stops reshuffles on later calls unless reset_order is true, which keeps the
	 * order stable when the same question is built again.
	 */
	public static void randomizeChoiceInput(ContentObject co, String random_seed, boolean reset_order) {
		ChoiceInput ci = null;
		MultiChoiceInput mi = null;
		
		if(co instanceof ChoiceInput)
			ci = (ChoiceInput)co;
		else if(co instanceof MultiChoiceInput)
			mi = (MultiChoiceInput)co;
		else
			return;

		if(co.getProperty(PROPERTY_RANDOMIZE) != null && co.getProperty(PROPERTY_RANDOMIZE).equals("1")) {
						String[] anchor;
						if(co.getProperty(PROPERTY_ANCHOR) != null)
							anchor = co.getProperty(PROPERTY_ANCHOR).split(",");
						else
							anchor = new String[0];
				
						if(ci != null) {
							if(!ci.itemsRandomized || reset_order) {
								randomizeItems(ci.choiceItems, anchor, random_seed, ci.originalItemOrder);
								ci.itemsRandomized = true;
							}
						}
						if(mi != null) {
							if(!mi.itemsRandomized || reset_order) {
								randomizeItems(mi.choiceItems, anchor, random_seed, mi.originalItemOrder);
								mi.itemsRandomized = true;
							}
						}
		}
	}
	
	/**
	 * Restores items to original_order, then shuffles with a Random seeded from random_seed when
	 * given. The same seed and the same original order therefore always give the same permutation.
	 * Anchored positions never move, because they are skipped as sources and rejected as targets.
	 */
	public static void randomizeItems(MenuItem[] items, String[] anchor, String random_seed, String[] original_order) {
		// get number of items
		int items_len = items.length;
		
		// Rebuilding from the original order makes the shuffle independent of whatever order the
		// array currently has. Each id in original_order must match an item, or the array would
		// receive a null.
		if(original_order != null) {
			MenuItem[] temp_items = new MenuItem[items_len];
			int i;
			for(i=0; i<items_len; i++) {
				// loop through original order,
				// we should fill up temp_items in the original order
				// that's why we loop through original_order,
				// not items
				String item_id = original_order[i];
				for(int j=0; j<items_len; j++) {
					if(item_id.equals(items[j].objectId)) {
						temp_items[i] = items[j];
						break;
					}
				}
			}
			for(i=0; i<items_len; i++) {
				items[i] = temp_items[i];
			}
		}
		
		Random rgen = null;
		if(random_seed != null) {
			// The seed string is parsed as a long, so a non-numeric seed throws a
			// NumberFormatException.
			rgen = new Random((new Long(random_seed)).longValue());
		}
		else {
			rgen = new Random();
		}
		
		// do item position switching
		int[] anchorpos = new int[anchor.length];
		int i, j;
		
		// fill up anchorpos with indices of anchored items
		for(i=0; i<anchorpos.length; i++) {
			// Anchor positions are looked up after the restore, so they are the authored positions
			// of the anchored items.
			for(j=0; j<items_len; j++) {
				if(items[j].objectId.equals(anchor[i])) {
					anchorpos[i] = j;
				}
			}
		}
		
		// Each non-anchored index is swapped with a random non-anchored index. Because both ends
		// of every swap are free positions, anchored items stay fixed. With 4 items and index 0
		// anchored, only indices 1 to 3 are ever exchanged.
		for(i=0; i<items_len; i++) {
			
			// check if current index is present
			// as an anchor
			boolean skip = false;
			for(j=0; j<anchorpos.length; j++) {
				// if present, skip this index
				if(i == anchorpos[j]) {
					skip = true;
				}
			}
			if(skip)
				continue;
		
			// perform switching
            boolean randomswitch;
            int randompos;
            // Random targets are redrawn until one is not an anchor. A free position always exists
            // here because the current index itself is not anchored.
            do {
                randomswitch = false;
                randompos = rgen.nextInt(items_len);

                // check if new position is present
                // as an anchor
                for(j=0; j<anchorpos.length; j++) {
                    // if present, choose another position
                    if(anchorpos[j] == randompos) {
                        randomswitch = true;
                    }
                }
            } while(randomswitch);
            
            // now, randompos has been chosen
            MenuItem temp;
            temp = items[i];
            items[i] = items[randompos];
            items[randompos] = temp;
		}
	}
	
	/**
	 * For a multi-choice object with "generate-from-answer", replaces its items with copies of
	 * choices picked in the listed source questions, followed by the object's own original items.
	 * Each generated item records its source question and choice ids in the GEN_ANSWER properties
	 * for answer grouping. Afterwards, any multi-choice item matching the "exclude-from-answer"
	 * list is marked excluded.
	 */
	private void createItemsGeneratedQuestion(MultiChoiceInput mi) { 
		String generate_from = contentObject.getProperty("generate-from-answer");
		String exclude_from = contentObject.getProperty("exclude-from-answer");
		
		String[] exclude_generated_from_list = null;
		
		if(exclude_from != null)
			exclude_generated_from_list = ReactorController.splitString(exclude_from,",");
		
		// The exclusion list is built even when nothing is generated, because the marking pass
		// below applies to any multi-choice object.
		Vector excludeItems = getExclusionItems(exclude_generated_from_list);
		
		if(mi != null && generate_from != null) {
			String[] generate_from_list;
			Console.println("generate_from: " + generate_from);
			// Source positions j give each source its own id block through the (j + 1) * 1000
			// offset used below.
			generate_from_list = generate_from.split(",");
			ArrayList<MenuItem> v = new ArrayList<MenuItem>();
			
			//Generate choice items from all listed objects in "generate-from"
			for(int j=0; j<generate_from_list.length; j++) {
				
				//All MultiChoiceInput questions containing "generate-from" attribute will in turn contain answerpackets,
				//and these answerpackets may contain a nested answerpacket as well.
				ContentObject base_obj = re4ctorSection.getObject(generate_from_list[j]);
				if(base_obj == null) {
					Console.println("generate_from object not found");
				}
				else {
					// Sources that are missing or not multi-choice are logged or skipped. A source
					// with no lastAnswer contributes nothing.
					if (!(base_obj instanceof MultiChoiceInput)) {
						Console.println("generate_from obj is of unsupported type");
						continue;
					}
					MultiChoiceInput input = (MultiChoiceInput) base_obj;
					if(input.lastAnswer != null) {
						// Type 37 sources hold nested packets, and only nested packets of type 45
						// are turned into items; other nested types are logged and skipped.
						if(input.lastAnswer.getType() == 37) {
							ReactorPacket[] faprps = input.lastAnswer.ansPackets;
							for(int i=0; i<faprps.length; i++) {
		
								AnswerPacket ap = (AnswerPacket)faprps[i];
								if(ap.getType() == 45) {
									// If we come in here, this means that we're dealing with a nested mutli-choice question
									// We now have to decide whether the previous MultiChoice question selected
									// an answer that is also selected in this nested question.
									// (1) We find the content object for the nested question using the answerId of the current answerpacket
									// (2) See if we should display the answer according to whether this answer has been selected or not in step (1)
									// (3) If we are supposed to see the answer in step (2), add the menuitem to the list
									
									for(int k=0; k< ap.answerIds.length; k++) {
										int choiceItemId = ap.answerIds[k];
										if(ap.answerSelects[k] == true) {
											String refid = ap.answerId;
											System.out.println("refid: " + ap.answerId);
											if((refid == null) || (refid.length() == 0)) {
												Console.println("createItems refid is null or empty! for answer id: " + ap.answerId);
												continue;
											}
											// The referenced question id is the last dot-separated
											// part of the nested answer id, prefixed with this
											// object's prefix. For example, "x.q7" becomes the
											// prefix plus ".q7". If the resolved object is not
											// found, the choice is skipped.
											String[] split = ReactorController.splitString(refid, ".");
											String base_qid = split[split.length - 1];
											base_qid = SurveyObject.getPreFixItemId(contentObject.objectId) + "." + base_qid;
											Console.println("Retrieving multichoiceinput contentitem from base_qid: " + base_qid);
											
											ContentObject base_co = re4ctorSection.getObject(base_qid);
											MultiChoiceInput mci = (MultiChoiceInput)base_co;
											if(mci == null) {
												Console.println("createItems mci is null! for base_qid: " + base_qid);
												continue;
											}
											MenuItem mi_item = mci.getMenuItemWithId(choiceItemId);
								            String menuItem_generatedFromQID = mi_item.getProperty(GEN_ANSWER_QID_PROPERTY);
								            mi_item.getProperty(GEN_ANSWER_CHOICEID_PROPERTY);
								            if((menuItem_generatedFromQID != null) && (menuItem_generatedFromQID.length() > 0)) {
												Console.println("TODO! Implement recursive method for finding out the base question id and choice.");
								            }
								            // Nested generated items are numbered by their
								            // position in the list, from 1000 per source, above
								            // the ids of the original items.
								            MenuItem new_item = new MenuItem((short)((j + 1) * 1000 + v.size()));
								            new_item.itemLabel= mi_item.itemLabel;
								            new_item.itemImage= mi_item.itemImage;
								            new_item.itemShortcuts= mi_item.itemShortcuts;
								            new_item.itemStyle= mi_item.itemStyle;
								            new_item.itemText= mi_item.itemText;
								            new_item.setSelectable(mi_item.isSelectable());
											//select the subanswerid
											String subansid = SurveyObject.getShortItemId(contentObject.objectId) + "." + refid;
								            // The stored question id is this object's short id
								            // plus the nested answer id, and the choice id is the
								            // source item's object id. These are the keys checked
								            // against the exclusion list and later used by
								            // getAnswer's grouping.
								            new_item.setProperty(GEN_ANSWER_QID_PROPERTY, subansid);
								            new_item.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, mi_item.objectId);
								            
								            // A generated item is dropped when an exclusion item
								            // has the same stored question id and choice id.
								            boolean doIncludeItem = true;
								            
								            //Check if excludeItems contains the current item.
								            //If it does, then do not add this item
											for(int m=0; m<excludeItems.size(); m++) {
												MenuItem excludeItem = ((MenuItem)excludeItems.elementAt(m));
												String exMatchQuestionId = excludeItem.getProperty(GEN_ANSWER_QID_PROPERTY);
									            String exMatchChoiceId = excludeItem.getProperty(GEN_ANSWER_CHOICEID_PROPERTY);
												
									            String matchQuestion = subansid;
									            String matchChoiceId = mi_item.objectId;
									            
									            if(exMatchQuestionId.equals(matchQuestion) && exMatchChoiceId.equals(matchChoiceId)) {
									            	doIncludeItem = false;
									            	Console.println("Skipping item with matchQuestion: " + matchQuestion + ", matchChoiceId: " + matchChoiceId + " Text: " + mi_item.itemText);
									            	break;
									            }
											}
									            if(doIncludeItem) {
									            	v.add(new_item);
									            }
										}
									
									}
								}
								else {
									Console.println("Unsupported packet! in content item generation logic.");
								}
							}
						}
						else {
							// For a plain source, every selected item not flagged
							// "autogen-exclude" is copied. Its stored question id is this object's
							// short id joined to the source's short id.
							for(int i=0; i< input.choiceItems.length; i++) {
								boolean excl = input.choiceItems[i].getBooleanProperty("autogen-exclude", false);
								if(input.lastAnswer.isSelected(input.choiceItems[i].getNumericId()) && (excl == false)) {
									// Here each source list gets its own id range, above the ids
									// of the original items: the item's numeric id plus 1000 times
									// the source's position, so id 4 from the second source
									// becomes 2004.
									MenuItem new_item = new MenuItem((short) (input.choiceItems[i].getNumericId() + (j + 1) * 1000));
									new_item.itemLabel= input.choiceItems[i].itemLabel;
									new_item.itemImage= input.choiceItems[i].itemImage;
									new_item.itemShortcuts= input.choiceItems[i].itemShortcuts;
									new_item.itemStyle= input.choiceItems[i].itemStyle;
									new_item.itemText= input.choiceItems[i].itemText;
									new_item.setSelectable(input.choiceItems[i].isSelectable());
									//select the subanswerid
									String subansid = SurveyObject.getShortItemId(mi.objectId) + "." + SurveyObject.getShortItemId(base_obj.objectId);
									new_item.setProperty(GEN_ANSWER_QID_PROPERTY, subansid);
									new_item.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, input.choiceItems[i].objectId);
									Console.println("setting id of item " + v.size() + " to " + new_item.objectId);
									v.add(new_item);
								}
							}
						}
					}
				}
			}
			// add original items
			for(int j=0; j<mi.originalChoiceItems.length; j++) {
				// Original items are tagged with this object's short id twice, so their answers
				// group under this question itself in getAnswer.
				String subansid = SurveyObject.getShortItemId(mi.objectId) + "." + SurveyObject.getShortItemId(mi.objectId);
				MenuItem item = mi.originalChoiceItems[j];
				item.setProperty(GEN_ANSWER_QID_PROPERTY, subansid);
				item.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, item.objectId);
				v.add(item);
			}
			// Replacing choiceItems here happens before the constructor records the original
			// order, so randomizing returns to generated-then-original order.
			mi.choiceItems = v.toArray(new MenuItem[v.size()]);
		}
		
		// Generated items match on their source choice id, other items on numeric id.
		if(mi != null) {
			//Check which items need to be excluded, and set the menuitem.isExcluded = true
			for(int j=0; j<mi.choiceItems.length; j++) {
				MenuItem mi_item = mi.choiceItems[j];
				for(int i=0; i<excludeItems.size(); i++) {
					MenuItem mi_exclude = ((MenuItem)excludeItems.elementAt(i));
					
					String item_cid = mi_item.getProperty(GEN_ANSWER_CHOICEID_PROPERTY);
					if(item_cid != null ? item_cid.equals(mi_exclude.objectId) : mi_item.getNumericId() == mi_exclude.getNumericId()) {
						mi_item.isExcluded = true;
						break;
					}
				}
			}
		}
	}
	/**
	 * Collects the MenuItems chosen in each listed source question; these are matched against
	 * choices by the exclusion marking. Missing sources are logged and non-multi-choice sources
	 * are skipped. An empty Vector is returned when the list is null.
	 */
	public Vector getExclusionItems(String[] exclude_generated_from_list) {
		Vector excludeItems = new Vector();
		
		if(exclude_generated_from_list != null) {
			for(int l=0; l<exclude_generated_from_list.length; l++) {
				
				ContentObject base_ex_obj = re4ctorSection.getObject(exclude_generated_from_list[l]);
				if(base_ex_obj == null) {
					Console.println("Exclude base_ex_obj not found!");
				}
				else {
					if (!(base_ex_obj instanceof MultiChoiceInput)) {
						continue;
					}
					MultiChoiceInput input = (MultiChoiceInput) base_ex_obj;
					if(input == null) {
						Console.println("The Source exclusion ContentObject with id: " + exclude_generated_from_list[l] + ", is null!!!");
					}
					if(input.lastAnswer != null) {
						// For type 37 sources, each selected choice in a type 45 nested packet
						// adds the item from the question referenced by the packet's answer id.
						// The reference is resolved in the same way as during item generation.
						if(input.lastAnswer.getType() == 37) {
							ReactorPacket[] faprps = input.lastAnswer.ansPackets;
							for(int i=0; i<faprps.length; i++) {
								
								AnswerPacket ap = (AnswerPacket)faprps[i];
								if(ap.getType() == 45) {
									// If we come in here, this means that we're dealing with a nested mutli-choice question
									// We now have to decide whether the previous MultiChoice question selected
									// an answer that is also selected in this nested question.
									// (1) We find the content object for the nested question using the answerId of the current answerpacket
									// (2) See if we should exclude the answer according to whether this answer has been selected or not in step (1)
									// (3) If the answer is to be excluded in step (2), add the menuitem to the exclusion list
									
									for(int k=0; k< ap.answerIds.length; k++) {
										int choiceItemId = ap.answerIds[k];
										
										if(ap.answerSelects[k] == true) {
											String refid = ap.answerId;
											Console.println("refid: " + ap.answerId);
											if((refid == null) || (refid.length() == 0)) {
												Console.println("Exclude createItems refid is null or empty! for answer id: " + ap.answerId);
												continue;
											}
											String[] split = ReactorController.splitString(refid, ".");
											String base_qid = split[split.length - 1];
											base_qid = SurveyObject.getPreFixItemId(contentObject.objectId) + "." + base_qid;
											
											ContentObject base_co = re4ctorSection.getObject(base_qid);
											MultiChoiceInput mci = (MultiChoiceInput)base_co;
											if(mci == null) {
												Console.println("Exclude createItems mci is null! for base_qid: " + base_qid);
												continue;
											}
											MenuItem mi = mci.getMenuItemWithId(choiceItemId);
								            excludeItems.addElement(mi);
										}
									
									}
								}
								else {
									Console.println("Unsupported packet! in content item generation logic.");
								}
							}
						}
						else {
							// For a type 45 source, each selected numeric id that matches one of
							// its items adds that item. Other packet types are logged and
							// contribute nothing.
							if (input.lastAnswer.getType() == 45){
								AnswerPacket ap = input.lastAnswer;
			
								int[] selectedAnswers = ap.getSelectedAnswers();
								for (int i = 0; i < selectedAnswers.length; i++) {
									for (int j = 0; j < input.choiceItems.length; j++) {
										MenuItem mi = input.choiceItems[j];
										if (mi.getNumericId() == selectedAnswers[i]) {
											MenuItem mi_exclude = (MenuItem) input.getMenuItemWithId(selectedAnswers[i]);
											excludeItems.addElement(mi_exclude);
											Console.println("SvengMultiChoiceList adding exclusion item: " + mi_exclude.getNumericId() + ", from input: " + input.getObjectId());
										}
									}
								}
							}
							else {
								Console.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + input.lastAnswer.getType());
							}
						}
					}
				}
			}
		}
		return excludeItems;
	}
    
    /**
     * Re-evaluates items that carry an "if" or "condition" property. Items without either are left
     * as they are.
     */
    @Override
	public void checkAlternativeVisibility(Object survey_object) {
	
		ChoiceInput ci = getChoiceInput();
		MultiChoiceInput mci = getMultiChoiceInput();
		
		MenuItem items[] = null;
		if(ci != null)
			items = ci.choiceItems;
		if(mci != null)
			items = mci.choiceItems;
		
		// get "item-inactive-style"
		String inactive_style = "hide";
		// Single-choice questions always use "hide". Multi-choice questions read
		// "item-inactive-style", and a value other than "hide" or "greyout" leaves items
		// unchanged.
		if(mci != null)
			inactive_style = re4ctorSection.getStyleString("item-inactive-style", mci.getStyle(), "hide");
		
		for(MenuItem mi : items) {
			String if_property = mi.getProperty("if");
			String condition_property = mi.getProperty("condition");
			if(mi != null && (if_property != null || condition_property != null)) {
				// evaluate item
	            boolean eval = false;
	
	            // Listeners of the "checkAlternativeVisibility" hook may put a Boolean under
	            // "eval". If no Boolean is put there, eval stays false.
	            HashMap<String, Object> hook_data = new HashMap<String, Object>();
	            hook_data.put("survey_object", survey_object);
	            hook_data.put("condition_property", condition_property);
	            hook_data.put("if_property", if_property);
	            

	            re4ctorSection.getReactorController().getHookManager().throwHook("checkAlternativeVisibility", hook_data);
	             
	            if(hook_data.get("eval") instanceof Boolean) {
	                    eval = (Boolean)hook_data.get("eval");
	            }	
	            
	            // For a SurveyObject, the result of evaluating the "if" expression replaces any
	            // value from the hook.
	            if(survey_object instanceof SurveyObject) {
	            eval = ((SurveyObject)survey_object).evaluateAndOrExpression(if_property);
	            }
				// "hide" toggles isExcluded, which removes the item from lists and the search
				// check. "greyout" keeps it shown but makes onItemSelected ignore it.
				if(inactive_style != null && inactive_style.equals("hide")) {
					// just set the isExcluded flag
					mi.isExcluded = !eval;
				}
				else if (inactive_style != null && inactive_style.equals("greyout")) {
					// just set the selectable flag
					mi.setSelectable(eval);
				}
	
			}
		}
	}
	
	/**
	 * Passes when the number checked is at most maxSelect; the flag argument is not read.
	 */
	public boolean validateMaxSelect(boolean show_message) {
		return getCheckedCount() <= getMaxSelect();
	}
	
	/**
	 * An exclusive item checked on its own satisfies the minimum even when min_select is higher.
	 */
	public boolean validateMinSelect(boolean show_message) {
		return getCheckedCount() >= getMinSelect() || isExclusiveSelected();
	}
  
  	// -- List Style Controls
	
	@Override
	public boolean hasSearchBar() {
		// A search bar needs the "search-bar" property and is never shown in icon-only mode.
		return contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR, false) && !displayChoiceIconsOnly();
	}
	
	/**
	 * The alphabet index is offered only for "asc" or "desc" sorting, and never in icon-only mode.
	 */
	@Override
	public boolean hasAlphabeticalScroll() {
		String choice_sort = contentObject.getProperty(PROPERTY_CHOICE_SORT);
		return (!displayChoiceIconsOnly() && choice_sort != null && (
				(choice_sort.equals(CHOICE_SORT_ASC) || choice_sort.equals(CHOICE_SORT_DESC))
				));
	}
	
	/**
	 * Searches the cached choiceItems field, so the result depends on the array last cached. It
	 * returns -1 for unknown ids.
	 */
	private int getChoiceItemIndex(String item_id) {
		int position = -1;
		for(int i=0; i<choiceItems.length; i++) {
			if(choiceItems[i].objectId.equals(item_id)) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	/**
	 * Toggles the tapped item and returns its new checked state. It returns false without changes
	 * when selection is disabled, the id is unknown, or the item is not selectable. Both branches
	 * re-fetch the answer command afterwards.
	 */
	@Override
	public boolean onItemSelected(String item_id) {
		
		boolean is_selected = false;
		
		if(!selectionEnabled)
			return is_selected;
		
		int position = getChoiceItemIndex(item_id);
		if(position == -1)
			return is_selected;
	
		Console.println("itemSelected position = " + position);
	
		if(position < 0 || position >= choiceItems.length)
			return is_selected;
		
		String menuitem_obj_id = choiceItems[position].objectId;
		if(!choiceItems[position].isSelectable())
			return is_selected;
	      
	    // Multi-choice toggles only this item and then applies the exclusivity rules. selectChoice
	    // checks the maximum before this method is reached.
	    if(isMultiChoice) {
	      boolean set_checked = !getCheckedState(menuitem_obj_id);
	      setCheckedState(menuitem_obj_id, set_checked);
	      checkExclusiveItem(position, set_checked);
	      if(set_checked && getCheckedCount() > (getMaxSelect() + 1)) {
	        setCheckedState(menuitem_obj_id, false);
	        
	        return is_selected;
	      }
	      checkAnswerCommand(true);
	    }
	    else {
	      // Single choice clears everything and then sets the toggled state. Tapping the checked
	      // item unchecks it, leaving nothing checked, and tapping another item replaces the
	      // choice.
	      boolean set_checked = !getCheckedState(menuitem_obj_id);
	      checkedItems.clear();
	      setCheckedState(choiceItems[position].objectId, set_checked);
	      checkAnswerCommand(true);
	    }
	    
	    is_selected = getCheckedState(menuitem_obj_id);
	    
	    return is_selected;
	}
	
	/**
	 * Reads the checked state without changing it. Unknown and unselectable items report false.
	 */
	private boolean isItemSelected(String item_id) {
		
		boolean is_selected = false;
		
		int position = getChoiceItemIndex(item_id);
		if(position == -1)
			return is_selected;
	
		Console.println("itemSelected position = " + position);
	
		if(position < 0 || position >= choiceItems.length)
			return is_selected;
		
		String menuitem_obj_id = choiceItems[position].objectId;
		if(!choiceItems[position].isSelectable())
			return is_selected;

	    is_selected = getCheckedState(menuitem_obj_id);
	    
	    return is_selected;
	}

	
	/**
	 * Checks rules in a fixed order (scroll requirement, then minimum, then maximum) and stores
	 * the message for the first rule that fails. Messages come from style strings with $min and
	 * $max filled in, then pass through the section's text compiler.
	 */
	@Override
	public boolean validateAnswer() {
		boolean valid = false;
		
		String style_text = "";
		
		if (mustScrollDown != null && mustScrollDown){    
			// -- "Please see all options before selecting" 
			style_text = getStyleString("sayui-toolbar-validate-scroll-down", "Please see all options before selecting");
			validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
		} 
		else if(!validateMinSelect(false) && !isExclusiveSelected()) {
			
			// Single choice with nothing checked gets the one-option message. With no maximum set,
			// min 2 and one item checked, the "at least 2 options" text is used; with a maximum,
			// the "between" text is used.
			if(getCheckedCount() == 0 && !isMultiChoice){
				// -- "Please select one option only" 
				style_text = getStyleString("subtitle-text", "Please select one option only");
				validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			}
			else if((getCheckedCount() == 1) && (getCheckedCount() >= getMinSelect()) && (isMultiChoice == true)){
				// -- "Please select one option only" 
				style_text = getStyleString("subtitle-text", "Please select one option only");
				validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			}
			else if((getCheckedCount() < getMinSelect()) && getMaxSelect() == Short.MAX_VALUE){
				// -- "Please select at least $min options"
				style_text = getStyleString("sayui-toolbar-validate-min", "Please select at least $min options").replace("$min", Integer.toString(getMinSelect()));
				validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			}
			else{
				// -- "Please select between $min and $max options" text
				style_text = getStyleString("sayui-toolbar-validate-min-max", "Please select between $min and $max options").replace("$min", Integer.toString(getMinSelect())).replace("$max", Integer.toString(getMaxSelect()));							
				validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			}

		}
		else if(!validateMaxSelect(false)) {
			// Over the maximum, the message names only the maximum when there is no minimum;
			// otherwise it names both limits.
			if(getMinSelect() <= 0){
				// -- "Please select max $max options"
				style_text = getStyleString("sayui-toolbar-validate-max", "Please select max $max options").replace("$max", Integer.toString(getMaxSelect()));
				validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			}
			else{
				// -- "Please select between $min and $max options" text
				style_text = getStyleString("sayui-toolbar-validate-min-max", "Please select between $min and $max options").replace("$min", Integer.toString(getMinSelect())).replace("$max", Integer.toString(getMaxSelect()));							
				validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			}
		}
		else {
			// item is valid
			valid = true;
		}
		
		return valid;
	}
	
	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	
	/**
	 * True only when no answer is required and nothing has been checked yet.
	 */
	@Override
	public boolean isOptionalResponse() {
		return ((getMinSelect() <= 0) && (getCheckedCount() == 0));
	}
	
	/**
	 * Ranking means an ordered multi-choice question with numeric ticks.
	 */
	@Override
	public boolean isRankingQuestion() {
		return (orderedNumericTick);
	}
	
	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}
	
	/**
	 * Multi-choice never auto-advances, and single choice follows the survey controller.
	 */
	@Override
	public boolean isAutoAdvance() {
		return !isMultiChoice ? srvController.isAutoAdvance() : false;
	}

	/**
	 * Cache for hasChoiceIcons, where null means not computed yet. Once set, it is not recomputed
	 * when items are later excluded or shown.
	 */
	private Boolean hasChoiceIcons;
	@Override
	public boolean hasChoiceIcons() {
		
		// True when any non-excluded item has an image that loads as a BitmapDrawable; other
		// drawable types do not count.
		if(hasChoiceIcons == null) {
			hasChoiceIcons = false;
			
			// determine whether we should display
			// the multi or single choice with icons
			
			choiceItems = getChoiceItems();
	    	for(MenuItem mi : choiceItems) {
	    		
	    		if(mi.isExcluded)
	    			continue;
	    		
	    		Drawable draw = re4ctorSection.getDrawable(mi.itemImage);

	    		if(draw != null && (draw instanceof BitmapDrawable)) {
	    			hasChoiceIcons = true;
	    		}
	    	}
		}
		
		return hasChoiceIcons;
	}
	
	/**
	 * A "mini-poll" value of "1" always disables the option button; otherwise the base class
	 * decides.
	 */
	@Override
	public boolean isOptionButtonDisabled() {
		return (contentObject.getPropertyString("mini-poll", "0").equals("1"))? true:super.isOptionButtonDisabled();
	}
	
	
	@Override
	public boolean isShowMoreOptionsEnabled() {
		return getStyleFlag("sayui-show-more-options-below-enabled", true);
	}
	
	/**
	 * Icon-only mode is turned on by the mere presence of "choice_icon_height", whatever its
	 * value.
	 */
	@Override
	public boolean displayChoiceIconsOnly() {
		return contentObject.getProperty("choice_icon_height") != null;
	}
	
	/**
	 * Only 80 and 160 are accepted, and any other number keeps the current height. A non-numeric
	 * value makes Integer.parseInt throw from the constructor.
	 */
	public void calculateIconDisplayHeight() {
		String height_string = contentObject.getProperty("choice_icon_height");
		if(height_string != null) {
			int height = Integer.parseInt(height_string);
			if(height == 80 || height == 160) {
				iconDisplayHeight = height;
			}
		}
	}
	
	@Override
	public int getIconDisplayHeight() {
		return iconDisplayHeight;
	}

	/** Property used for storing question ID in generated MenuItem. */
	public static final String GEN_ANSWER_QID_PROPERTY = "genansqid";
	
	/** Property used for storing choice ID in generated MenuItem. */
	public static final String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";
	
	/**
	 * Comma-separated ids of items that keep their position during sorting and randomizing.
	 */
	public static final String PROPERTY_ANCHOR = "anchor";
	public static final String PROPERTY_ORDERED_NUMERIC_TICK = "ordered-numeric-tick";
	public static final String PROPERTY_TYPE = "type";
	public static final String PROPERTY_SEARCH_BAR = "search-bar";
	public static final String PROPERTY_SEARCH_BAR_HIDE_ITEMS = "search-bar-hide-items";
	public static final String PROPERTY_CHOICE_OTHER = "choice-other-id";
	public static final String PROPERTY_CHOICE_SORT = "choice-sort";
	public static final String CHOICE_SORT_ASC = "asc";
	public static final String CHOICE_SORT_DESC = "desc";
	/**
	 * Treated the same as having no choice-sort property.
	 */
	public static final String CHOICE_SORT_NONE = "none";
	/**
	 * Randomizing happens only when this property equals "1".
	 */
	public static final String PROPERTY_RANDOMIZE = "randomize";
	/**
	 * Despite its name, the property lists the ids of exclusive items, which cannot be checked
	 * together with any other item.
	 */
	public static final String PROPERTY_EXCLUSIVE = "single_choice";
}
