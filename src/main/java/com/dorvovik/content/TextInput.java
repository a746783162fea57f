/*
 * Describes a text or numeric entry field read from one of two stream layouts, chosen by the
 * object type passed in and later reported by getObjectType. The constraint word combines a low
 * 16-bit kind (any, email, numeric, phone, URL or decimal) with high flag bits such as password.
 * The is… helpers and acceptNumbersOnly read the kind through getInputType, and answers are
 * wrapped in AnswerPacket objects that carry the section id and this object's id.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

public class TextInput extends DisplayableObject {

	public static final String TARGET_MACRO_ANSWER = "__answer";

	public static final String TARGET_MACRO_REVERT = "__revert";

	public static final int MIDP_TEXTFIELD_ANY = 0x00000;
	public static final int MIDP_TEXTFIELD_EMAILADDR = 0x00001;
	public static final int MIDP_TEXTFIELD_NUMERIC = 0x00002;
	public static final int MIDP_TEXTFIELD_PHONENUMBER = 0x00003;
	public static final int MIDP_TEXTFIELD_URL = 0x00004;
	public static final int MIDP_TEXTFIELD_DECIMAL = 0x00005;
	public static final int MIDP_TEXTFIELD_CONSTRAINT_MASK = 0x0FFFF;
	public static final int MIDP_TEXTFIELD_PASSWORD = 0x10000;
	public static final int MIDP_TEXTFIELD_UNEDITABLE = 0x20000;
	public static final int MIDP_TEXTFIELD_SENSITIVE = 0x40000;
	public static final int MIDP_TEXTFIELD_NON_PREDICTIVE = 0x80000;
	public static final int MIDP_TEXTFIELD_INITIAL_CAPS_WORD = 0x100000;
	public static final int MIDP_TEXTFIELD_INITIAL_CAPS_SENTENCE = 0x200000;

	public static final int CONSTRAINT_MASK = 0x0FFFF;

	public String initialText;
	private String initialInputMode;

	private int inputType;

	public int inputMaxSize;

	private int inputConstraints;

	public int inputMin;

	public TextInput(String object_id) {
		super(object_id);
	}

	public TextInput(TextInput ti) {
		super(ti);
		this.inputType = ti.inputType;
		this.objectTitle = ti.objectTitle;
		this.initialText = ti.initialText;
		this.inputMaxSize = ti.inputMaxSize;
		this.inputConstraints = ti.inputConstraints;
		this.initialInputMode = ti.initialInputMode;
		this.inputMin = ti.inputMin;
	}

	/**
	 * Each branch must read the fields in the stream's exact order, and the two layouts differ:
	 * type 5 reads the title before the commands, while type 7 reads the commands first. For any
	 * other type value only the base fields are read.
	 */
	public TextInput(DataInputWrapper data, int inputType) {
		super(data);
		this.inputType = inputType;

		if (inputType == 5) {
			this.objectTitle = data.readUTF();
			this.initialText = data.readUTF();
			this.inputMaxSize = data.readShort();
			super.readCommands(data);
			this.inputConstraints = data.readInt();
			this.initialInputMode = data.readUTF();
			this.setStyle(data.readUTF());

			defaultCommand = data.readUTF();

			readPropertiesSafe(data);
			// The test compares the whole constraint word, so min and max are applied only when no
			// flag bits are set. For these fields inputMaxSize is then replaced by the "max"
			// property, or by the default Integer.MAX_VALUE passed in.
			if (this.inputConstraints == MIDP_TEXTFIELD_DECIMAL
					|| this.inputConstraints == MIDP_TEXTFIELD_NUMERIC) {
				this.inputMin = getPropertyInt("min",
						Integer.MIN_VALUE);
				this.inputMaxSize = getPropertyInt("max",
						Integer.MAX_VALUE);
			}
		} else if (inputType == 7) {
			super.readCommands(data);
			this.objectTitle = data.readUTF();
			this.inputMin = data.readInt();
			this.inputMaxSize = data.readInt();
			// The stream's integer becomes the initial text, so 42 gives "42", and an
			// "initial_value" property read below overrides it.
			this.initialText = String.valueOf(data.readInt());
			this.initialInputMode = "";
			this.setStyle(data.readUTF());

			defaultCommand = data.readUTF();
			readPropertiesSafe(data);
			String initial_prop = getProperty("initial_value");
			if (initial_prop != null) {
				this.initialText = initial_prop;
			}
		}
	}

	@Override
	public int getObjectType() {
		return inputType;
	}

	public AnswerPacket getTextAnswer(String section_id, String ans) {
		AnswerPacket answer = new AnswerPacket(section_id, getObjectId(), ans);
		return answer;
	}

	public AnswerPacket getAnswer(String section_id, int ans) {
		AnswerPacket answer = new AnswerPacket(11, section_id,
				getObjectId(), ans);
		return answer;
	}

	@Override
	public void setField(String field, String value) {
		super.setField(field, value);
		// A null value sets the initial text to an empty string instead of storing null.
		if (field.equals("initialvalue")) {
			if (value == null) {
				initialText = "";
			} else {
				initialText = value;
			}
		}
	}

	/**
	 * Drops the flag bits, so 0x10002 (password plus numeric) masks to 0x00002, the numeric kind.
	 */
	public int getInputType() {
		return inputConstraints & CONSTRAINT_MASK;
	}

	/**
	 * Type 7 objects always count as numbers-only, while decimal fields return false here.
	 */
	public boolean acceptNumbersOnly() {
		return getObjectType() == 7
				|| getInputType() == TextInput.MIDP_TEXTFIELD_NUMERIC;
	}

	public boolean isPasswordField() {
		return (inputConstraints & TextInput.MIDP_TEXTFIELD_PASSWORD) != 0;
	}

	public boolean isPhoneNumber() {
		return getInputType() == MIDP_TEXTFIELD_PHONENUMBER;
	}
	
	public boolean isDecimalField() {
		return getInputType() == MIDP_TEXTFIELD_DECIMAL;
	}

	public boolean isNumericField() {
		return getInputType() == MIDP_TEXTFIELD_NUMERIC;
	}

	public boolean isEmailField() {
		return getInputType() == MIDP_TEXTFIELD_EMAILADDR;
	}
	
	/**
	 * Returns -1 both when the property is absent and when it is not a valid integer, so "two"
	 * gives -1 and "2" gives 2.
	 */
	public int getDecimalPlacesAllowed() {
		String decimalPlacesAllowed = getPropertyString(
						"decimal-places-allowed", "-1");

		int i = -1;
		try {
			i = Integer.parseInt(decimalPlacesAllowed);
		} catch (NumberFormatException e) {

		}

		return i;
	}

}
