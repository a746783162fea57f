package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * One item of a SurveyObject: the id of the object to show and the condition that decides
 * whether it is shown (empty = always).
 */
public class SurveyItem {
	public String objId;
	public String condition;

	public SurveyItem() {
	}

	/**
	 * Wire format, inside SurveyObject (content type 35): UTF objId, UTF condition.
	 */
	public SurveyItem(DataInputWrapper in) {
		objId = in.readUTF();
		condition = in.readUTF();
	}
}
