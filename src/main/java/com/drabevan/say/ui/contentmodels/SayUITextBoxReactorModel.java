/*
 * Exposes the text of a TextBox content object to the UI. The constructor stores the object and
 * its section in inherited fields.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUITextBoxInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.TextBox;

public class SayUITextBoxReactorModel extends SayUIReactorModel implements SayUITextBoxInterface {
	public SayUITextBoxReactorModel(ContentObject cobj, ReactorSection rs) {
		contentObject = cobj;
		re4ctorSection = rs;
	}

	@Override
	public String getText() {
		// Any other object type yields an empty string.
		String media_content_text = "";
		if(contentObject instanceof TextBox) {
			TextBox tb = (TextBox)contentObject;
			media_content_text = tb.textBoxText;
		}
		return media_content_text;
	}
}
