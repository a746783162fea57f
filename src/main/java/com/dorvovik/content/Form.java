/*
 * Holds a form screen made of a title, text and an array of FormItem entries with their commands.
 * A form is built empty from an id, as a deep copy of another form, or from a binary stream in
 * which only form type 9 carries item data. getObjectType reports whatever type was stored, so one
 * class serves several object types.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Form extends DisplayableObject {

	
	public static final String TARGET_MACRO_HAS_SAVED_FORM = "hassavedform";

	public static final String TARGET_MACRO_UPLOAD_SAVED_FORM = "uploadsavedform";
	
	public static final String TARGET_MACRO_SAVE_FORM = "saveform";

	public static final String TARGET_MACRO_SAVE = "__save";

	public static final String TARGET_MACRO_CLEAR_SAVED_FORM = "clearsavedform";
	
	public static final String TARGET_MACRO_INIT_FORM_ID = "initformid";
	
	public static final String TARGET_MACRO_CLEAR_FORM_ID = "clearformid";
	

	/** The form text. */
	public String formText;
	
	public int formType;
	
	/** The form items. */
	public FormItem[] formItems;
	
	/**
	 * Form constructor.
	 * 
	 * @param objectId the object id
	 */
	public Form(String objectId) {
		super(objectId);
		// Type 9 is the value the stream constructor treats as a full form, so a form built from
		// an id reports that type.
		this.formType = 9;
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param f
	 */
	public Form(Form f) {
		super(f);
		this.objectTitle = f.objectTitle;
		this.formText = f.formText;
		this.formType = f.formType;
		// Each item goes through the FormItem copy constructor, so the copy gets its own command
		// arrays; a null source array leaves this one null.
		if (f.formItems != null) {
			int flen = f.formItems.length;
			this.formItems = new FormItem[flen];
			for (int i = 0; i < flen; ++i) {
				this.formItems[i] = new FormItem(f.formItems[i]);
			}
		}
	}

	/**
	 * DataInputWrapper constructor.
	 * 
	 * @param in
	 */
	public Form(DataInputWrapper in, int formType) {
		super(in);
		this.formType = formType;
		// Other types read nothing past the superclass header, which leaves the title, items and
		// style unset.
		if (formType == 9) {
			// read form content
			this.objectTitle = in.readUTF();
			super.readCommands(in);
			this.formItems = new FormItem[in.readShort()];
			for (int i = 0; i < this.formItems.length; ++i) {
				this.formItems[i] = new FormItem();
				this.formItems[i].objectId = in.readUTF();
				this.formItems[i].itemLayout = in.readInt();
				this.formItems[i].itemLabel = in.readUTF();
				this.formItems[i].defaultCommand = in.readUTF();
				this.formItems[i].appearanceMode = in.readInt();
				this.formItems[i].readCommands(in);
			}
			setStyle(in.readUTF());
			super.defaultCommand = in.readUTF();

			// override attributes and properties
			super.readPropertiesSafe(in);
		}
	}

	@Override
	public int getObjectType() {
		return this.formType;
	}

}
