package com.dorvovik.survey;

import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;

import java.util.ArrayList;

public class CompassSurveyItem {
	BinaryXmlElement xmlElement;
	public String itemId;
	public String alias;
	public CompassSurveyObject surveyObject;
	public CompassSurveyItem[] subItems = null;
	public CompassSurveyItem parentFolder;
	
	/**
	 * The empty element gives null attributes, and subItems stays null, so this item is not a
	 * folder.
	 */
	public CompassSurveyItem() {
		xmlElement = new BinaryXmlElement();
	}
	
	public CompassSurveyItem(BinaryXmlElement xe, CompassSurveyObject survey_obj) {
		xmlElement = xe;
		
		itemId = xe.getAttribute("id");
		alias = xe.getAttribute("alias");
		surveyObject = survey_obj;
	}
	
	/**
	 * Builds the tree recursively. Only "folder" and "item" children are kept; other elements are
	 * skipped. The result always has a non-null subItems array, possibly empty, so it counts as a
	 * folder.
	 */
	public static CompassSurveyItem parseFolder(BinaryXmlElement xe, CompassSurveyObject survey_obj) {
		CompassSurveyItem item = new CompassSurveyItem(xe, survey_obj);
		ArrayList<CompassSurveyItem> items = new ArrayList<CompassSurveyItem>();
		for (int i=0; i<xe.getSubElementCount(); i++) {
			BinaryXmlElement sub_xe = xe.getSubElement(i);
			String ename = sub_xe.getName();
			if (ename.equals("folder")) {
				CompassSurveyItem folder = CompassSurveyItem.parseFolder(sub_xe, survey_obj);
				folder.parentFolder = item;
				items.add(folder);
			} 
			else if (ename.equals("item")) {
				CompassSurveyItem sub_item = new CompassSurveyItem(sub_xe, survey_obj);
				sub_item.parentFolder = item;
				items.add(sub_item);
			}
				
		}
		item.subItems = items.toArray(new CompassSurveyItem[items.size()]);
		return item;
	}
	
	public void setItemId(String item_id) {
		itemId = item_id;
	}
	
	public void setAlias(String alias_value) {
		alias = alias_value;
	}
	
	public boolean isFolder() {
		return subItems != null;
	}
	
	public String getFolderId() {
		return itemId;
	}
	
	public int getSubItemCount() {
		return subItems != null? subItems.length : 0;
	}
	
	public CompassSurveyItem getSubItem(int i) {
		// Returns null only for a non-folder; an index out of range still throws.
		return subItems != null? subItems[i] : null;
	}
	
	public int indexOf(CompassSurveyItem item) {
		int idx = -1;
		
		if (subItems != null)
			for (int i=0; i<subItems.length; i++) {
				// Compares by identity, not equals.
				if (subItems[i] == item) {
					idx = i;
					break;
				}		
			}
		
		return idx;
	}
	
	public boolean isFirstItemInFolder() {
		return parentFolder != null && parentFolder.getSubItem(0) == this;
	}
	
	public boolean isLastItemInFolder() {
		// A parent always has subItems set by parseFolder. An empty parent still throws here,
		// since length-1 is -1.
		return parentFolder != null && parentFolder.getSubItem(parentFolder.subItems.length-1) == this;
	}
	
	/**
	 * Depth-first search, matching ids only on non-folder items. Must be called on a folder, since
	 * subItems is read without a null check.
	 */
	public CompassSurveyItem findQuestion(String item_id) {
		for (CompassSurveyItem item : subItems) {
			if (item.isFolder()) {
				CompassSurveyItem sub_item = item.findQuestion(item_id);
				if (sub_item != null)
					return sub_item;
			} else {
				if (item.itemId.equals(item_id))
					return item;
			}
		}
		return null;
	}

	/**
	 * Alias match ignores case and can hit folders as well as items; the alias is checked before a
	 * folder's children are searched.
	 */
	public CompassSurveyItem findByAlias(String alias) {
		for (CompassSurveyItem si : subItems) {
			if (si.alias != null && si.alias.equalsIgnoreCase(alias)) {
				return si;
			} else if (si.isFolder()) {
				si = si.findByAlias(alias);
				if (si != null)
					return si;
			}
		}
		return null;
	}
	
	/**
	 * This function handles both item ids (#id) and aliases.
	 */
	public CompassSurveyItem findQuestionByReference(String item_ref) {
		// "#" marks an id. If the id search throws, the whole reference, "#" included, is then
		// tried as an alias.
		if (item_ref.startsWith("#")) {
			try {
				return findQuestion(item_ref.substring(1));
			} catch (Exception e) { }
		}
		
		return findByAlias(item_ref);
		
	}
	
	/**
	 * Returns condition attribute value
	 */
	public String getCondition()
	{
		return xmlElement.getAttribute("condition");
	}

	/**
	 * Returns order attribute value
	 */
	public String getOrder()
	{
		return xmlElement.getAttribute("order");
	}

	/**
	 * Returns target attribute 
	 */
	public String getInvokeTargetAttribute()
	{
		return xmlElement.getAttribute("target");
	}
	
	/**
	 * Returns true if item is part of a loop folder
	 */
	public boolean isPartOfLoop(SurveyInstance survey) {
		return parentFolder == null ? false : parentFolder.isLoopingFolder(survey);
	}
	/**
	 * Returns true if folder utilizes any form of looping behavior
	 */
	public boolean isLoopingFolder(SurveyInstance survey) {
		// Any of pipe_from, loop_while or a present loop attribute makes the folder loop; an empty
		// loop attribute still counts.
		return getPipeFrom(survey) != null || getLoopWhileCondition() != null || 
			xmlElement.getAttribute("loop") != null;
	}
	/**
	 * Return pipe_from setting from a folder. This is the reference of the item
	 * we're supposed to pull answers from.
	 */
	public String getPipeFrom(SurveyInstance survey)
	{
		String pipe_from =xmlElement.getAttribute("pipe_from");
		// A pipe_from naming no item that the survey can resolve is treated as not set.
		if(pipe_from!=null && pipe_from.length()>0) {
			//validate the pipe_from value
			CompassSurveyItem item = survey.getItemByReference(pipe_from);
			if(item!=null) return pipe_from;
		}
		return null;
	}
	/**
	 * Return pipe exclude setting (answers with these values will be excluded)
	 */
	public String[] getPipeExclude()
	{
		String pipe_exclude =xmlElement.getAttribute("pipe_exclude", null);
		String[] choices;
		if(pipe_exclude!=null && pipe_exclude.length()!=0) {
			// "a, b" gives {"a","b"}; a missing or empty attribute gives an empty array, never
			// null.
			choices = pipe_exclude.split(",");
			for(int i=0;i<choices.length;i++) choices[i] = choices[i].trim();
		}
		else choices = new String[0];
		
		return choices;
	}
	/**
	 * Return loop_while condition for the folder, or null if it is not set or empty.
	 */
	public String getLoopWhileCondition()
	{
		String loop_while =xmlElement.getAttribute("loop_while");
		if(loop_while==null || loop_while.length()<=0) loop_while = null;
		return loop_while;
	}
	/**
	 * Return loop_start condition for the folder, or null if it is not set or empty.
	 */
	public String getLoopStart()
	{
		String loop_start =xmlElement.getAttribute("loop_start");
		if(loop_start==null || loop_start.length()<=0) loop_start = null;
		return loop_start;
	}
	/**
	 * Return loop count attribute value. A value starting with '$' is resolved
	 * as a variable; 0 is returned if the attribute is missing or not a number.
	 */
	public int getNumberOfLoops(ReactorSection rs)
	{
		int loop_count = 0;
		String s = xmlElement.getAttribute("loop");
		if(s!=null) {
			// A "$" value is replaced first, then parsed; a failed parse leaves the count at 0.
			if(s.startsWith("$")) {
				s = rs.getVariableReplacement(s);
			}
			try {
				loop_count = Integer.parseInt(s);
			}
			catch (Exception e) { }

		}
		return loop_count;
	}
}
