/*
 * Static helpers that look up theme resources by identifier through a ReactorSection: labels from
 * form items, colors from the sayuicolorscheme style with built-in defaults, and drawables named
 * in the sayuithemeimages style. Nothing is kept between calls.
 */
package com.drabevan.say.ui.contentmodels;

import android.graphics.drawable.Drawable;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;

public class SayUIThemeReactorModel {
	
	public static String getTextFromId(String identifier, ContentObject obj, ReactorSection section) {
		// Defaults to compiling the found text through the section.
		return getTextFromId(identifier, obj, section, true);
	}
	
	public static String getTextFromId(String identifier, ContentObject obj, ReactorSection section, boolean resolve_variables) {
		String text = "";
		// Only a Form is searched, and any other object gives an empty string. The first item
		// whose id matches case-insensitively and yields text wins: its non-empty itemLabel first,
		// otherwise the title or text of the section object it names, chosen by type. A match
		// whose object is missing or of another type lets the loop go on.
		if(obj instanceof Form) {
			Form f = (Form)obj;
			for(int i = 0; i < f.formItems.length; i++) {
				FormItem fi = f.formItems[i];
				if(fi.objectId.equalsIgnoreCase(identifier)) {
					ContentObject cobj = section.getObject(fi.objectId);
					if(fi.itemLabel != null && !fi.itemLabel.equals("")) {
						text = fi.itemLabel;
						break;
					}
					else if(cobj != null) {
						if(cobj instanceof ChoiceInput) {
							ChoiceInput ci = (ChoiceInput)cobj;
							text = ci.objectTitle;
							break;
						}
						else if(cobj instanceof TextBox) {
							TextBox tb = (TextBox)cobj;
							text = tb.textBoxText;
							break;
						}
						else if(cobj instanceof TextInput) {
							TextInput ti = (TextInput)cobj;
							text = ti.objectTitle;
							break;
						}
						else if(cobj instanceof StringItem) {
							StringItem si = (StringItem)cobj;
							text = si.itemText;
							break;
						}
					}
				}
			}
		}
		if(resolve_variables) {
			text = section.getCompiledText(text).toString();
		}
		return text;
	}
	
	public static int getColorFromId(String identifier, ReactorSection section) {
		// C1 to C8 each get their own default, and any other identifier gets 0x000000; this value
		// is only the default handed to getStyleColor.
		int default_color = 0x000000;
		
		if(identifier.equals("C1")) default_color = 0x1491C6;
		else if(identifier.equals("C2")) default_color = 0x6F7D8D;
		else if(identifier.equals("C3")) default_color = 0x99A4B1;
		else if(identifier.equals("C4")) default_color = 0x000000;
		else if(identifier.equals("C5")) default_color = 0xFFFFFF;
		else if(identifier.equals("C6")) default_color = 0xDDE5ED;
		else if(identifier.equals("C7")) default_color = 0x000000;
		else if(identifier.equals("C8")) default_color = 0x99A4B1;
		
		return section.getStyleColor(identifier, "sayuicolorscheme", default_color);
	}
		
	public static Drawable getResourceImageFromId(String identifier, ReactorSection section) {
		// The identifier names an image in the sayuithemeimages style, and that name is then
		// turned into a drawable.
		String title_img = section.getStyleValue(identifier, "sayuithemeimages");
		Drawable icon = section.getDrawable(title_img);
		return icon;
	}


	
}
