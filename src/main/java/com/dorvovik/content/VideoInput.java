/*
 * Builds a video capture input from the stream by reading, in this order, the commands, a label
 * that also becomes the title, a size limit, a main media locator, a short-prefixed list of
 * alternative locators, the style, the default command and the properties. useFrontFacingCamera
 * inspects only the main locator.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class VideoInput extends DisplayableObject {

	public static final String TARGET_MACRO_NEW = "__new";
	public static final String TARGET_MACRO_NEXT = "__gotonext";
	public static final String TARGET_MACRO_PREVIOUS = "__gotoprevious";
	public static final String TARGET_MACRO_START = "__start";
	public static final String TARGET_MACRO_STOP = "__stop";
	public static final String TARGET_MACRO_SWITCH_CAMERA = "__switch_camera";
	public static final String TARGET_MACRO_UPLOAD = "__upload";

	public static final String MACRO_NEXT_CMD = "next_cmd";
	public static final String MACRO_SKIP_CMD = "skip_cmd";

	public static final String FRONT_CAMERA_IDENTIFIER = "capture://devcam1";

	public String inputLabel;
	public int sizeLimit;
	public String mediaLocator;
	public String[] altLocators;

	public VideoInput(DataInputWrapper data) {
		super(data);
		super.readCommands(data);
		inputLabel = data.readUTF();
		setTitle(inputLabel);
		sizeLimit = data.readInt();
		mediaLocator = data.readUTF();
		// The array length comes from the short read just before the locators, so a count of zero
		// leaves an empty array.
		altLocators = new String[data.readShort()];
		for (int i = 0; i < altLocators.length; i++) {
			altLocators[i] = data.readUTF();
		}
		setStyle(data.readUTF());

		defaultCommand = data.readUTF();

		readPropertiesSafe(data);
	}

	@Override
	public int getObjectType() {
		return TYPE_VIDEO_INPUT;
	}

	/**
	 * Matches by substring, so any locator that contains the front camera identifier counts.
	 */
	public boolean useFrontFacingCamera() {
		return mediaLocator.contains(FRONT_CAMERA_IDENTIFIER);
	}
}
