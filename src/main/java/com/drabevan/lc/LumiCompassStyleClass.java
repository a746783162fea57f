/*
 * Holds the attribute names read from styles to configure the compass menus and their labels, the
 * pause and stop dialogs, diary completion texts, survey list item styles, the demo survey switch
 * and the segmenting of answer uploads. The class has only constants and no behavior; the UI
 * factory resolves ATTRIBUTE_PAUSED_SURVEY_STYLE through the section's style lookup to spot paused
 * survey items.
 */
package com.drabevan.lc;

public class LumiCompassStyleClass
{
	/**
	 * Switches and label for the settings menu and the pause and stop menu.
	 */
	public final static String ATTRIBUTE_COMPASS_SETTINGS_MENU_ENABLED = "compass-enable-settings-menu";

	public final static String ATTRIBUTE_COMPASS_PAUSE_STOP_MENU_ENABLED = "compass-enable-pause-stop-menu";

	public final static String ATTRIBUTE_COMPASS_SETTINGS_MENU_LABEL = "compass-settings-menu-label";

	public final static String ATTRIBUTE_DISABLE_CHECKPOINTS_FLAG= "disable-checkpoints-flag";

	public final static String ATTRIBUTE_COMPASS_MENU_DIARY_DONE_TEXT = "compass-menu-diary-done-txt";
	public final static String ATTRIBUTE_COMPASS_MENU_DIARY_DONE_HEADER_TEXT = "compass-menu-diary-done-header-txt";
	
	/**
	 * Labels for the individual entries of the compass menu.
	 */
	public final static String ATTRIBUTE_COMPASS_PAUSE_MENU_LABEL = "compass-pause-menu-label";
	public final static String ATTRIBUTE_COMPASS_STOP_MENU_LABEL = "compass-stop-menu-label";
	public final static String ATTRIBUTE_COMPASS_ABOUT_MENU_LABEL = "compass-about-menu-label";
	public final static String ATTRIBUTE_COMPASS_LOGOUT_MENU_LABEL = "compass-logout-menu-label";


	/**
	 * Title and message texts for the pause and stop confirmations, with their OK and cancel
	 * labels.
	 */
	public final static String ATTRIBUTE_COMPASS_PAUSE_MESSAGE = "compass-pause-msg";
	public final static String ATTRIBUTE_COMPASS_PAUSE_TITLE_TEXT = "compass-pause-title-txt";

	public final static String ATTRIBUTE_COMPASS_STOP_MESSAGE = "compass-stop-msg";
	public final static String ATTRIBUTE_COMPASS_STOP_TITLE_TEXT = "compass-stop-title-txt";
	public final static String ATTRIBUTE_COMPASS_PAUSE_STOP_MENU_CANCEL = "compass-pause-stop-menu-cancel";
	public final static String ATTRIBUTE_COMPASS_PAUSE_STOP_MENU_OK = "compass-pause-stop-menu-ok";

	/**
	 * Style names applied to survey list items by state; the paused one is matched as a substring
	 * of an item's style.
	 */
	public final static String ATTRIBUTE_SURVEY_DOWNLOADING_STYLE = "survey-downloading-style";
	public final static String ATTRIBUTE_SURVEY_NOT_UPLOADED_STYLE = "survey-not-uploaded-style";
	public final static String ATTRIBUTE_PAUSED_SURVEY_STYLE = "paused-survey-style";
	public final static String ATTRIBUTE_LOADING_SURVEY_TEXT = "loading-survey-txt";
	
	public final static String ATTRIBUTE_COMPASS_SHOW_DEMO_SURVEY_ENABLED = "compass-show-demo-survey";

	/**
	 * Limits that govern how an answer is split into segments and how many segments upload at
	 * once.
	 */
	public final static String ATTRIBUTE_MAX_SEGMENTS_PER_ANSWER = "max-segments-per-answer";
	public final static String ATTRIBUTE_COMPASS_UPLOAD_MAX_SEGMENTS_IN_FLIGHT = "compass-upload-max-segments-in-flight";
	public final static String ATTRIBUTE_COMPASS_UPLOAD_SEGMENT_MAX_SIZE = "compass-upload-segment-max-size";
	public final static String ATTRIBUTE_COMPASS_UPLOAD_SEGMENT_MIN_SIZE = "compass-upload-segment-min-size";

}
