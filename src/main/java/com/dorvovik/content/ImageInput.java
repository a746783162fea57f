/*
 * Describes an image-input screen element read from a binary stream. After the superclass header
 * it reads the commands, title, main locator and type, two separately counted lists of alternative
 * locators and types, style, default command and properties. The placeholder and initial image
 * come from those properties.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class ImageInput extends DisplayableObject {

	public static final String TARGET_MACRO_PREVIOUS = "__gotoprevious";

	public static final String TARGET_MACRO_NEXT = "__gotonext";

	public static final String TARGET_MACRO_CAPTURE = "__capture";

	public static final String TARGET_MACRO_NEW = "__new";

	public static final String TARGET_MACRO_UPLOAD = "__upload";

	/** The image locator. */
	public String mediaLocator;

	/** The media type. */
	private String imageType;

	public String[] altLocators;

	public String[] altTypes;

	/**
	 * Image constructor.
	 * 
	 */
	public ImageInput(DataInputWrapper in) {
		super(in);
		super.readCommands(in);
		super.setTitle(in.readUTF());
		this.mediaLocator = in.readUTF();
		this.imageType = in.readUTF();
		// Each list's length is a short read just before its strings, and the two lengths need not
		// match.
		this.altLocators = new String[in.readShort()];
		for (int i = 0; i < this.altLocators.length; ++i) {
			this.altLocators[i] = in.readUTF();
		}
		this.altTypes = new String[in.readShort()];
		for (int i = 0; i < this.altTypes.length; ++i) {
			this.altTypes[i] = in.readUTF();
		}
		setStyle(in.readUTF());
		super.defaultCommand = in.readUTF();
		readPropertiesSafe(in);
	}

	/**
	 * Gets the media type
	 * 
	 * @return
	 */
	public String getImageType() {
		// An empty stored type is reported as null.
		return (this.imageType.length() == 0) ? null : this.imageType;
	}

	@Override
	public int getObjectType() {
		return TYPE_IMAGE_INPUT;
	}

	/**
	 * Gets the placeholder
	 * 
	 * @return
	 */
	public String getPlaceholder() {
		// A missing property yields the empty string.
		return this.getPropertyString("placeholder", "");
	}

	/**
	 * Gets the initial image
	 * 
	 * @return
	 */
	public String getInitialImage() {
		return this.getPropertyString("initial-value", "");
	}

}
