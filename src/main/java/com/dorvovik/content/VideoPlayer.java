/*
 * Describes a video player whose stream record, after the commands, holds the title, the video
 * reference, the style, the default command and the properties. Title and video can later be
 * replaced through setField. Playback options come from named properties with fixed defaults:
 * fullscreen is off, while autostart and media controls are on.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class VideoPlayer extends DisplayableObject {

	public static final String TARGET_MACRO_START = "__start";

	public static final String TARGET_MACRO_STOP = "__stop";

	public static final String TARGET_MACRO_PAUSE = "__pause";

	public static final String PROPERTY_ON_FINISHED_EVENT_TARGET = "on-finished";
	public static final String PROPERTY_SHOW_AFTER_FINISH = "show-after-finish";
	public static final String PROPERTY_FULLSCREEN = "fullscreen";
	public static final String PROPERTY_AUTOSTART = "autostart";
	public static final String PROPERTY_MEDIACONTROLS = "mediacontrols";

	public String playerTitle;
	public String playerVideo;

	public VideoPlayer(DataInputWrapper data) {
		super(data);
		super.readCommands(data);
		playerTitle = data.readUTF();
		playerVideo = data.readUTF();
		setStyle(data.readUTF());

		defaultCommand = data.readUTF();
		
		readPropertiesSafe(data);
	}

	@Override
	public int getObjectType() {
		return TYPE_VIDEO_PLAYER;
	}

	@Override
	public void setField(String field, String value) {
		// The base class handles the field first, and "video" and "title" are then also copied
		// into this class's own fields, with null stored as an empty string.
		super.setField(field, value);
		if (field.equals("video")) {
			if (value == null) {
				playerVideo = "";
			} else {
				playerVideo = value;
			}
		}

		if (field.equals("title")) {
			if (value == null) {
				playerTitle = "";
			} else {
				playerTitle = value;
			}
		}
	}

	public boolean isFullscreenEnabled() {
		return getBooleanProperty(PROPERTY_FULLSCREEN, false);
	}

	public boolean isAutostartEnabled() {
		return getBooleanProperty(PROPERTY_AUTOSTART, true);
	}

	public String getOnFinsihedTarget() {
		return getProperty(PROPERTY_ON_FINISHED_EVENT_TARGET);
	}

	/**
	 * Returns the command ids listed in the show-after-finish property, split as getPropertyArray
	 * does it.
	 */
	public String[] getShowAfterFinishCommandIds() {
		return getPropertyArray(PROPERTY_SHOW_AFTER_FINISH);
	}

	public boolean isMediaControlsEnabled() {
		return getBooleanProperty(PROPERTY_MEDIACONTROLS, true);
	}
}
