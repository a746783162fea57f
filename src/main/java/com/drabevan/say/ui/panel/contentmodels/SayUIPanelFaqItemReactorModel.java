/*
 * Reads a FAQ entry out of a form in the reactor section: the title comes from the form's own
 * title or its "top-title" property, the question from the first string item among the form's
 * items, and the answer from the string items after the first slot.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.content.Context;

import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelFaqItemInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;

public class SayUIPanelFaqItemReactorModel extends SayUIReactorModel implements SayUIPanelFaqItemInterface, SayUIReactorInterface {
	
	public Form form;
	
	public SayUIPanelFaqItemReactorModel(Form form, ReactorSection rs) {
		this.form = form;
		re4ctorSection = rs;
		contentObject = form;
	}
	
	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public String getTitleText(Context context) {
		String s = "";
		if (form instanceof DisplayableObject) {
			DisplayableObject dobj = (DisplayableObject) form;
			if (dobj.objectTitle != null && !dobj.objectTitle.equals("")) {
				CharSequence cs = re4ctorSection.getCompiledText(dobj.objectTitle);
				s = cs.toString();
			} else {
				CharSequence cs = re4ctorSection.getCompiledText(dobj.getProperty("top-title"));
				s = cs.toString();
			}
		}
		return s;
	}

	@Override
	public String getQuestionText(Context context) {
		// Scans from index 0 and returns the first StringItem's text uncompiled, or an empty
		// string if there is none.
		for (int i=0; i < form.formItems.length; i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof StringItem) {
				StringItem si = (StringItem)cont_obj;
				return si.itemText;
			}
		}
		return "";
	}

	@Override
	public String getAnswerText(Context context) {
		StringBuffer question_text = new StringBuffer();
		// Starts at index 1, so if slot 0 is not a StringItem the question found above is also
		// included here. Example: items [Q, A1, A2] give "A1", separator, "A2", separator, which
		// is then compiled once as a whole.
		for (int i=1; i < form.formItems.length; i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof StringItem) {
				StringItem si = (StringItem)cont_obj;
				question_text.append(si.itemText);
				question_text.append(System.getProperty("line.separator"));
			}
		}
		CharSequence cs = re4ctorSection.getCompiledText(question_text.toString());
		return cs.toString();
	}

}
