package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIFormInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TextBox;

import java.util.Vector;

/**
 * Model for a plain text form such as the privacy screen: every text item of the form becomes one
 * text row.
 */
public class SayUIFormReactorModel extends SayUIReactorModel implements SayUIFormInterface, SayUIReactorInterface {

	public Form form;

	public SayUIFormReactorModel(Form form, ReactorSection rs) {
		this.form = form;
		this.re4ctorSection = rs;
		this.contentObject = form;
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	/**
	 * The form title, or its "top-title" property when the title is empty.
	 */
	public String getTitleText() {
		DisplayableObject dobj = form;
		if (dobj.objectTitle != null && !dobj.objectTitle.equals("")) {
			return re4ctorSection.getCompiledText(dobj.objectTitle).toString();
		}
		return re4ctorSection.getCompiledText(dobj.getProperty("top-title")).toString();
	}

	/**
	 * One say_ui_form_text_item row per StringItem or TextBox of the form, in form order; other
	 * items are left out.
	 */
	@Override
	public Vector<View> getItems(Context context, SayUIViewController viewController) {
		Vector<View> items = new Vector<View>();
		for (int i = 0; i < form.formItems.length; i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			String text;
			if (cont_obj instanceof StringItem) {
				text = ((StringItem) cont_obj).itemText;
			} else if (cont_obj instanceof TextBox) {
				text = ((TextBox) cont_obj).textBoxText;
			} else {
				continue;
			}
			View item_view = LayoutInflater.from(context).inflate(R.layout.say_ui_form_text_item, null, false);
			TextView text_view = (TextView) item_view.findViewById(R.id.panel_privacy_screen_text);
			text_view.setText(re4ctorSection.getCompiledText(text));
			text_view.setTextColor(getColorForIdentifier("C2"));
			viewController.setCustomFontForView(context, text_view);
			items.add(item_view);
		}
		return items;
	}
}
