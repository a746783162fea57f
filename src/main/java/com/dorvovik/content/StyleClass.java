/*
 * Reads a style from a binary stream and answers lookups on it, plus static helpers that turn
 * style attribute strings into Android values. The superclass constructor runs first.
 * `parseAttributes` then reads a short count, that many UTF name/value pairs and one theme string.
 * Only the constructor that takes an object id goes on to read an int count of nested style
 * classes. Each nested class is built with the stream-only constructor, which reads attributes and
 * theme but no nested list of its own, so nesting stops one level below the top. Lookups by name
 * or id are linear scans over arrays filled once at construction. The helpers for colors, anchors,
 * percentages, insets and dp/sp/px sizes use the application context's display metrics when a
 * value needs density scaling.
 */
package com.dorvovik.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.ui.Insets;

/**
 * One instance holds one style's attributes as parallel name/value arrays, optionally with the
 * nested style classes read after them.
 */
public class StyleClass extends ContentObject {
	
	/**
	 * Anchor bits are distinct powers of two, so they can be OR-ed together and tested one by one
	 * in `anchorToGravity`.
	 */
	public static final int ANCHOR_HCENTER = 1;
	public static final int ANCHOR_VCENTER = 2;
	 public static final int ANCHOR_LEFT = 4;

	 public static final int ANCHOR_RIGHT = 8;

	 public static final int ANCHOR_TOP = 16;

	 public static final int ANCHOR_BOTTOM = 32;
	
	
	/**
	 * Tests each anchor bit on its own and ORs in the matching `Gravity` constant, so any mix of
	 * bits becomes a mix of gravities. For example, anchor 17 (HCENTER 1 | TOP 16) gives
	 * `CENTER_HORIZONTAL | TOP`. Zero, or bits above 32 only, give 0. Setting both LEFT and RIGHT
	 * ORs in both gravities; no bit takes precedence over another.
	 */
	public static int anchorToGravity(int anchor) {
		int gravity=0;
		if ((anchor & ANCHOR_HCENTER) != 0)
			gravity |= Gravity.CENTER_HORIZONTAL;
		if ((anchor & ANCHOR_VCENTER) != 0)
			gravity |= Gravity.CENTER_VERTICAL;
		if ((anchor & ANCHOR_LEFT) != 0)
			gravity |= Gravity.LEFT;
		if ((anchor & ANCHOR_RIGHT) != 0)
			gravity |= Gravity.RIGHT;
		if ((anchor & ANCHOR_TOP) != 0)
			gravity |= Gravity.TOP;
		if ((anchor & ANCHOR_BOTTOM) != 0)
			gravity |= Gravity.BOTTOM;
		
		return gravity;
	}
	
	
	/**
	 * Prepends "#" before calling `Color.parseColor`, so the stored value must be bare hex digits
	 * such as "FF0000" (RRGGBB) or "80FF0000" (AARRGGBB). A value that already starts with "#"
	 * becomes "##..." and is rejected. A null value, or any string that `parseColor` rejects,
	 * returns `default_color`. Since that is an Integer, a null default comes back unchanged.
	 */
	public static Integer parseColor(String val, Integer default_color) {
		if(val != null) {
			try {
				Integer color = Color.parseColor("#" + val);
				return color;
			} catch (IllegalArgumentException e) {
				// not a valid color, use the default
			}
		}
		return default_color;
	}
	
	
	/**
	 * A value ending in "%" is taken as a whole-number percent of `rel_to`; anything else is
	 * parsed as a plain int. For "50%" with `rel_to` 300, the result is 300*50/100 = 150.
	 * Multiplying before dividing keeps precision: "33%" of 10 is 330/100 = 3 in integer division.
	 * A non-integer such as "12.5%" or "abc" throws `NumberFormatException`, a null `val` throws
	 * `NullPointerException`, and neither is caught here. A very large `rel_to` times percent
	 * wraps around in int arithmetic before the division.
	 */
	public static int getRelativeIntValue(String val, int rel_to) {
		if(val.endsWith("%")) {
			int percent = Integer.parseInt(val.substring(0, val.length() - 1));
			return rel_to * percent / 100;
		} 
					
		return Integer.parseInt(val);
	}
	
	 /**
	  * The attribute name constants below are the keys that callers pass to `getValue`. Names
	  * ending in "font" or "img" are also treated as resource references by
	  * `getResourceAttribute`, so a new key's suffix decides whether it is picked up there.
	  */
	 public static final String ATTRIBUTE_BACKGROUND_COLOR = "bkg-clr";
	 public static final String ATTRIBUTE_BACKGROUND_IMAGE = "bkg-img";
	 public static final String ATTRIBUTE_BACKGROUND_ANCHOR = "bkg-anchor";
	 
	 public static final String ATTRIBUTE_ENABLE_LIST_VIEW_FADING_EDGE = "enable-list-view-fading-edge";
	 public static final String ATTRIBUTE_DISABLED_ITEM_TXT_ALPHA = "disabled-item-txt-alpha";
	 public static final String ATTRIBUTE_CAMERA_APP_TYPE = "camera-app-type";

	 
	 public static final String ATTRIBUTE_TITLE_BACKGROUND = "title-bkg-clr";
	 public static final String ATTRIBUTE_TITLE_PADDING = "title-padding";
	 public static final String ATTRIBUTE_TITLE_BACKGROUND_TILE = "title-bkg-img";
	 public static final String ATTRIBUTE_TITLE_BACKGROUND_ANCHOR = "title-bkg-anchor";
	 public static final String ATTRIBUTE_TITLE_BUTTON_TARGET = "title-button-target";
	 public static final String ATTRIBUTE_TITLE_BUTTON_IMG = "title-button-img";	 	 
	 public static final String ATTRIBUTE_TITLE_TEXT_COLOR = "title-txt-clr";
	 public static final String ATTRIBUTE_TITLE_SHADOW_COLOR = "title-shadow-clr";
	 public static final String ATTRIBUTE_TITLE_IMAGE = "title-img";
	 public static final String ATTRIBUTE_TITLE_FONT = "title-font";
	 public static final String ATTRIBUTE_TITLE_NOSCROLL = "title-no-scroll";
	 public static final String ATTRIBUTE_TITLE_ICON = "title-icon";
	 public static final String ATTRIBUTE_TITLE_TEXT_CENTER = "title-txt-align";
	 
	 
	 public static final String ATTRIBUTE_SHOW_BACK_COMMAND = "show-back-command";
	 public static final String ATTRIBUTE_COMMAND_BACKGROUND_COLOR = "cmd-bkg-clr";
	 public static final String ATTRIBUTE_COMMAND_OUTLINE_COLOR = "cmd-out-clr";
	 public static final String ATTRIBUTE_ITEM_BACKGROUND_COLOR = "item-bkg-clr";
	 public static final String ATTRIBUTE_TEXT_COLOR = "txt-clr";	 
	 public static final String ATTRIBUTE_TEXT_FONT = "txt-font";
	 public static final String ATTRIBUTE_IMAGE_ALT_TEXT_FONT = "alttxt-font";
	 public static final String ATTRIBUTE_SELECTOR_COLOR = "sel-clr";
	 public static final String ATTRIBUTE_COMMAND_SELECTOR_COLOR = "cmd-sel-clr";
	 public static final String ATTRIBUTE_SELECTOR_TEXT_COLOR = "sel-txt-clr";
	 public static final String ATTRIBUTE_SELECTOR_TEXT2_COLOR = "sel-txt2-clr";
	 public static final String ATTRIBUTE_MENU_LAYOUT = "menu-layout";
	 
	 public static final String ATTRIBUTE_MENU_ITEM_TYPE = "menu-item-type";	 
	 public static final String ATTRIBUTE_MENU_ITEM_VISIBLE = "menu-item-visible";
	 public static final String ATTRIBUTE_PAGE_SCROLL_BACKGROUND_COLOR = "page-scroll-bkg-clr";
	 public static final String ATTRIBUTE_PAGE_SCROLL_UP_IMAGE = "page-scroll-up-img";
	 public static final String ATTRIBUTE_PAGE_SCROLL_DOWN_IMAGE = "page-scroll-down-img";
	 public static final String ATTRIBUTE_PAGE_SCROLL_UP_ENABLED = "page-scroll-up-enabled";
	 public static final String ATTRIBUTE_PAGE_SCROLL_DOWN_ENABLED = "page-scroll-down-enabled";
	 public static final String ATTRIBUTE_PAGE_SCROLL_UP_ALIGN = "page-scroll-up-align";
	 public static final String ATTRIBUTE_PAGE_SCROLL_DOWN_ALIGN = "page-scroll-down-align";
	 public static final String ATTRIBUTE_PAGE_SCROLL_IMAGE_MARGIN = "page-scroll-img-margin";
	 public static final String ATTRIBUTE_PAGE_SCROLL_IMAGE_PADDING = "page-scroll-img-padding";
	 
	 
	 
	 
	 public static final String ATTRIBUTE_CHOICE_INPUT_SHOW_CHECKBOX_FLAG = "choice-checkbox-flag";
	 
	 public static final String ATTRIBUTE_INFO_TARGET = "info-target";
	 public static final String ATTRIBUTE_INFO_IMAGE = "info-img";
	 
	 
	 public static final String ATTRIBUTE_MAX_SELECT_TEXT = "max-select-txt";
	 public static final String ATTRIBUTE_MIN_SELECT_TEXT = "min-select-txt";
	 public static final String ATTRIBUTE_CHOICE_STYLE = "choice-style";
	 public static final String ATTRIBUTE_SELECTOR_ROUND = "selector-round";
	 
	 public static final String ATTRIBUTE_BUTTON_COLOR = "btn-clr";
	 public static final String ATTRIBUTE_BUTTON_BORDER_COLOR = "btn-border-clr";
	 public static final String ATTRIBUTE_BUTTON_COLOR2 = "btn-clr2";
	 public static final String ATTRIBUTE_BUTTON_COLOR3 = "btn-clr3";
	 public static final String ATTRIBUTE_BUTTON_TEXT_COLOR = "btn-txt-clr";
	 public static final String ATTRIBUTE_BUTTON_FONT = "btn-font";
	 public static final String ATTRIBUTE_BUTTON_PADDING = "btn-pad";
	 
	 
	 public static final String ATTRIBUTE_BUTTON_COLOR_HIGHLIGHTED = "btn-clr-highlighted";
	 public static final String ATTRIBUTE_BUTTON_TEXT_COLOR_HIGHLIGHTED = "btn-txt-clr-highlighted";
	 
	 
	 public static final String ATTRIBUTE_RATING_BAR_STYLE = "rating-bar-style";
	 public static final String ATTRIBUTE_TOTALS_MINMAX_TEXT = "totals-minmax-txt";
	   
	 public static final String ATTRIBUTE_BEFORE_TXT = "before-txt";
	 public static final String ATTRIBUTE_AFTER_TXT = "after-txt";
	 public static final String ATTRIBUTE_SELECTOR_FULL_WIDTH = "sel-full-width-flag";

	 public static final String ATTRIBUTE_ITEM_PADDING = "item-pad";	 
	 public static final String ATTRIBUTE_TEXT_LAYOUT = "text-layout";
	 public static final String ATTRIBUTE_TEXT_COLOR_HIGHLIGHTED = "txt-clr-highlighted";
	 public static final String ATTRIBUTE_TEXT2_FONT = "txt2-font";
	 public static final String ATTRIBUTE_TEXT2_COLOR = "txt2-clr";
	 public static final String ATTRIBUTE_TEXT2_COLOR_HIGHLIGHTED = "txt2-clr-highlighted";
	 
	 
	 public static final String ATTRIBUTE_QUIZ_JUMP_RESET = "quiz-jump-reset";
	 public static final String ATTRIBUTE_QUIZ_PREVIOUS_RESET = "quiz-previous-reset";
	 
	 public static final String ATTRIBUTE_SELECTOR_OUTLINE_COLOR = "sel-out-clr";
	 public static final String ATTRIBUTE_ITEM_BACKGROUND_COLOR_HIGHLIGHTED = "item-bkg-clr-highlighted";
	 
	 public static final String ATTRIBUTE_COMMAND_SELECTOR_TEXT_COLOR = "cmd-sel-txt-clr";
	 
	 /**
	  * The key string stored here is "show-cmdbar-flag"; lookups match on this string, not on the
	  * constant's name.
	  */
	 public static final String ATTRIBUTE_HIDE_COMMANDS = "show-cmdbar-flag";
	 public static final String ATTRIBUTE_SMOOTH_SCROLLBAR_ENABLED = "smooth-scrollbar-enabled";
	 
	 public static final String ATTRIBUTE_COMMAND_FONT = "cmd-font";
	 
	 public static final String ATTRIBUTE_IMAGE_ALT_TEXT_BORDER_COLOR = "alttxt-border-clr";
	 public static final String ATTRIBUTE_IMAGE_ALT_TEXT_BORDER_COLOR2 = "alttxt-border-clr2";
	 
	 public static final String ATTRIBUTE_MENU_CELL_MARGIN = "menu-cell-margin";
	 public static final String ATTRIBUTE_MENU_CELL_PADDING = "menu-cell-padding";
	 
	 public static final String ATTRIBUTE_MENU_ICON_MODE = "menu-icon-mode";
	 public static final String ATTRIBUTE_MENU_ICON_SIZE = "menu-icon-size";
	 public static final String ATTRIBUTE_MENU_ICON_INSETS = "menu-icon-insets";
	 public static final String ATTRIBUTE_LOADING_BACKGROUND_COLOR = "load-bkg-clr";
	 public static final String ATTRIBUTE_LOADING_TEXT_COLOR = "load-txt-clr";
	 public static final String ATTRIBUTE_LOADING_TEXT = "load-txt";
	 public static final String ATTRIBUTE_LOADING_OUTLINE_COLOR = "load-out-clr";
	 public static final String ATTRIBUTE_LOADING_FONT = "load-font";
	 public static final String ATTRIBUTE_LOADING_IMG = "load-img";
	 public static final String ATTRIBUTE_LOADING_ABORT = "load-abort";
	 
	 public static final String ATTRIBUTE_MULTI_GRID_MUST_SELECT_TEXT = "multi-grid-must-select-txt";
	 public static final String ATTRIBUTE_SINGLE_GRID_MUST_SELECT_TEXT = "single-grid-must-select-txt";
	 public static final String ATTRIBUTE_CHECKED_ITEM_FONT = "checked-item-font";
	 public static final String ATTRIBUTE_CHECKED_ITEM_TXT_COLOR = "checked-item-txt-clr";
	 public static final String ATTRIBUTE_CHECKED_ITEM_BKG_COLOR = "checked-item-bkg-clr";
	 public static final String ATTRIBUTE_COMMAND_USE_FIRE_CMD_FLAG = "three-cmd-flag";
	 
	 public static final String ATTRIBUTE_IMAGE_INPUT_TAP_TO_CHANGE_TXT = "image-input-tap-to-change-txt";
	 
	 public static final String ATTRIBUTE_SLIDER_COLOR = "slider-color";
	 
	 public static final String ATTRIBUTE_NUM_INPUT_INVALID_NUMBER_TEXT = "numinput-invalidnum-txt";
	 
	 public static final String ATTRIBUTE_PROGRESS_COLOR1 = "progress1-clr";
	 public static final String ATTRIBUTE_PROGRESS_COLOR2 = "progress2-clr";
	 public static final String ATTRIBUTE_PROGRESS_COLOR3 = "progress3-clr";
	 public static final String ATTRIBUTE_SLIDER_CHOICE_COLOR = "slider-choice-clr";	 	 
	 
	 public static final String ATTRIBUTE_SLIDER_BKG_COLOR = "slider-bkg-color";
	 
	 
	 public static final String ATTRIBUTE_SCROLL_DOWN_TEXT = "scroll-down-text";
	 public static final String ATTRIBUTE_SCROLL_TIME = "scroll-time";
	 public static final String ATTRIBUTE_MUST_SCROLL_DOWN_FLAG = "must-scroll-down-flag";
	 public static final String ATTRIBUTE_LIST_ITEM_SEPARATOR_IMAGE = "list-sep-img";
	 public static final String ATTRIBUTE_LEGEND_OUTLINE_COLOR = "legend-out-clr";
	 
	 public static final String ATTRIBUTE_PROGRESS_BAR_FONT = "progress-txt-font";
	 public static final String ATTRIBUTE_PROGRESS_BAR_BACKGROUND_COLOR = "progress-bkg-clr";
	 public static final String ATTRIBUTE_PROGRESS_BAR_TEXT_COLOR = "progress-txt-clr";

	 public static final String ATTRIBUTE_PADDING = "padding";
	 
	 public static final String ATTRIBUTE_TABLE_BORDER_COLOR = "tbl-border-clr";
	 public static final String ATTRIBUTE_TABLE_CELL_COLOR = "tbl-cell-clr";
	 public static final String ATTRIBUTE_TABLE_PADDING = "tbl-padding";
	 
	 public static final String ATTRIBUTE_LEGEND_BKG_COLOR = "legend-bkg-clr";
	 public static final String ATTRIBUTE_LEGEND_TEXT_COLOR = "legend-txt-clr";
	 
	 public static final String ATTRIBUTE_MENU_SELECTOR_ICON = "sel-img";
	 public static final String ATTRIBUTE_MENU_ICON_MAX_WIDTH = "menu-icon-max-width";
	 public static final String ATTRIBUTE_MENU_ICON_MAX_HEIGHT = "menu-icon-max-height";

	 public static final String ATTRIBUTE_LIST_ITEM_SEPARATOR_COLOR = "list-sep-clr";
	 public static final String ATTRIBUTE_LIST_ITEM_SEPARATOR_HEIGHT = "list-sep-height";
	 public static final String ATTRIBUTE_SELECTOR_COLOR2 = "sel2-clr";
	 
	 public static final String ATTRIBUTE_COMMAND_SELECT_TEXT = "cmd-sel-txt";
	 public static final String ATTRIBUTE_COMMAND_MORE_ITEM_TEXT = "cmd-more-item-txt";
	 public static final String ATTRIBUTE_COMMAND_CLOSE_TEXT = "cmd-close-txt";
	 public static final String ATTRIBUTE_COMMAND_BUTTON_BACKGROUND_COLOR = "cmd-btn-bkg-clr";
	 public static final String ATTRIBUTE_COMMAND_BUTTON_BACKGROUND_COLOR_HIGHLIGHTED = "cmd-btn-bkg-clr-highlighted";
	 public static final String ATTRIBUTE_COMMAND_BUTTON_BACKGROUND_ALPHA_DISABLED = "cmd-btn-bkg-alpha-disabled";
	 public static final String ATTRIBUTE_COMMAND_BUTTON_BORDER_COLOR = "cmd-btn-border-clr";
	 public static final String ATTRIBUTE_COMMAND_TEXT_COLOR = "cmd-txt-clr";
	 public static final String ATTRIBUTE_COMMAND_TEXT_COLOR_HIGHLIGHTED = "cmd-txt-clr-highlighted";
	 public static final String ATTRIBUTE_COMMAND_TEXT_ALPHA_DISABLED = "cmd-txt-alpha-disabled";
	 
	 public static final String ATTRIBUTE_COMMAND_BACKGROUND_TILE = "cmd-bkg-img";
	 public static final String ATTRIBUTE_CHOICE_QUIZNEXT_DELAY = "choice-quiznext-delay";
	 public static final String ATTRIBUTE_CHOICE_SHOW_DEFAULT_COMMAND = "choice-show-default-command";
	 public static final String ATTRIBUTE_CHOICE_ICON_WIDTH = "choice-icon-width";
	 
	 public static final String ATTRIBUTE_TAB_TEXT_COLOR = "tab-txt-clr";
	 public static final String ATTRIBUTE_TAB_BKG_COLOR = "tab-bkg-color";
	 
	 public static final String ATTRIBUTE_TAB_SELECT_COLOR = "tab-select-clr";
	 
	 public static final String ATTRIBUTE_INSIDE_TXT = "inside-txt";
	 public static final String ATTRIBUTE_OUTSIDE_TXT = "outside-txt";

	 /**
	  * These two values begin with a hyphen, unlike the other keys; lookups through `getValue`
	  * still need an exact match of the whole stored name.
	  */
	 public static final String ATTRIBUTE_GRID_QUESTION_DENY_IF = "-deny-if";
	 public static final String ATTRIBUTE_GRID_QUESTION_IF = "-if";
	 public static final String ATTRIBUTE_GRID_QUESTION_IDENTIFIER = "gridquestion";
	 public static final String ATTRIBUTE_QUESTION_TYPE = "type";
	 
	 public static final String ATTRIBUTE_SCROLL_INDICATOR_TRANSPARENCY = "scroll-img-transparency";
	 
	 public static final String ATTRIBUTE_MENU_ROW_HEIGHT = "menu-row-height";
	 public static final String ATTRIBUTE_MENU_LEFT_WIDTH = "menu-left-width";
	 public static final String ATTRIBUTE_TAB_DISABLED_BKG_COLOR = "tab-disabled-bkg-clr";

	 public static final String ATTRIBUTE_MUST_ENTER_MIN_CHAR_TEXT = "must-enter-minchar-txt";
	 public static final String ATTRIBUTE_SEARCH_BAR_CANCEL_BUTTON_TXT = "search-bar-cancel-button-txt";
	 public static final String ATTRIBUTE_SEARCH_BAR_HINT_TXT = "search-bar-hint-txt";
	 public static final String ATTRIBUTE_SCROLLBAR_ITEM_HEIGHT = "scrollbar-item-height";
	 public static final String ATTRIBUTE_FULLSCREEN_FLAG = "fullscreen-flag";
	 	 
	 public static final String ATTRIBUTE_MENU_TEXT_ALIGN = "menu-txt-align";
	 
	 
	 public static final String ATTRIBUTE_DISABLED_STYLE = "disabled-style";
	 public static final String ATTRIBUTE_ITEM_NOT_SELECTABLE_TEXT_COLOR = "item-not-selectable-txt-clr";
	 public static final String ATTRIBUTE_DISABLED_ITEM_BKG_ALPHA = "disabled-item-bkg-alpha";
	 
	 public static final String ATTRIBUTE_MENU_ALT_NUM_LINES = "menu-alt-num-lines";
	 public static final String ATTRIBUTE_PROGRESS_BAR_STYLE = "progress-style";
	 
	 public static final String ATTRIBUTE_MENU_WRAPPING_FLAG = "menu-wrap-flag";
	 public static final String ATTRIBUTE_MENU_ICON_WIDTH = "menu-icon-width";
	 
	 public static final String ATTRIBUTE_IMAGE_DENSITY = "image-density";
 
	 public static final String ATTRIBUTE_FILL_COLOR = "fill-clr";
	 
	 public static final String ATTRIBUTE_TITLE_BAR_COLOR = "title-bar-clr";
	 
	 public static final String ATTRIBUTE_INVALID_DATETIME_TXT = "invalid-datetime-txt";
	 public static final String ATTRIBUTE_INVALID_DATETIME_SINGLEVALUE_TXT = "invalid-datetime-singlevalue-txt";
	 public static final String ATTRIBUTE_MINUTE_INTERVAL = "minute-interval";
	 
	 public static final String ATTRIBUTE_SCROLL_DOWN_INDICATOR_IMAGE = "scroll-down-img";
	 public static final String ATTRIBUTE_FILL_ALL_TEXT = "fill-all-txt";
	 public static final String ATTRIBUTE_FILL_IN_ALL_FIELDS_TEXT = "fill-in-all-fields-txt";

	 public static final String ATTRIBUTE_ITEM_INACTIVE_STYLE = "item-inactive-style";
	
	public static final String ATTRIBUTE_LABEL_FONT = "lab-font";
	
	public static final String ATTRIBUTE_LABEL_COLOR = "lab-clr";
	
	public static final String ATTRIBUTE_BANNER_BACKGROUND_IMAGE = "banner-ad-bkg-img";
	public static final String ATTRIBUTE_BANNER_TARGET = "banner-ad-target";
	public static final String ATTRIBUTE_BANNER_IMAGE = "banner-ad-img";
	
	public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_TXT = "image-input-take-photo-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_IMAGE = "image-input-take-photo-img";
	public static final String ATTRIBUTE_IMAGE_INPUT_COMPRESSION_RATIO = "image-compression-ratio";

	public static final String ATTRIBUTE_IMAGE_INPUT_LAYOUT_BKG_COLOR = "image-input-layout-bkg-clr";
	public static final String ATTRIBUTE_IMAGE_INPUT_CAMERA_LABEL = "image-input-camera-label";
	public static final String ATTRIBUTE_IMAGE_INPUT_LIBRARY_LABEL = "image-input-library-label";
	
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_TEXT = "multitype-numinput-invalid-txt";
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_NUMBER_TEXT = "multitype-numinput-invalidnum-txt";	
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_NUMBER_MIN_TEXT = "multitype-numinput-invalidnum-min-txt";
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_NUMBER_MAX_TEXT = "multitype-numinput-invalidnum-max-txt";
	
	public static final String ATTRIBUTE_TEXT_TYPE = "text-type";
	public static final String ATTRIBUTE_FILE_BROWSER_IMAGE_IMAGE = "fb-image-img";
	
	public static final String ATTRIBUTE_CHECKED_BOX_IMG = "checked-img";
	public static final String ATTRIBUTE_UNCHECKED_BOX_IMG = "unchecked-img";
	
	public static final String ATTRIBUTE_CHOICE_NO_SELECTION_TEXT = "choice-no-selection-txt";
	
	public static final String ATTRIBUTE_FONT_TOP_PADDING = "font-top-pad";
	public static final String ATTRIBUTE_FONT_BOTTOM_PADDING = "font-bottom-pad";
	
	public static final String ATTRIBUTE_BAR_CHART_MODE = "bar-chart-mode";

	public static final String ATTRIBUTE_IMAGE_LOADING_BACKGROUND_COLOR = "imgload-bkg-clr";
	public static final String ATTRIBUTE_IMAGE_LOADING_TEXT = "imgload-txt";
	public static final String ATTRIBUTE_IMAGE_LOADING_IMG = "imgload-img";
	public static final String ATTRIBUTE_IMAGE_VIEWER_SHOW_LABEL = "show-img-label";

	public static final String ATTRIBUTE_VIDEO_PLAY_IMG = "video-play-img";
	public static final String ATTRIBUTE_VIDEO_PLAY_LABEL = "video-play-label";
	public static final String ATTRIBUTE_VIDEO_LOAD_TEXT = "video-load-txt";


	public static final String ATTRIBUTE_VIDEO_INPUT_STOP_BUTTON_ICON = "video-input-stop-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_BUTTON_ICON = "video-input-record-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_SWITCH_BUTTON_ICON ="video-input-switch-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_VIDEO_IMAGE = "video-input-record-video-img";
	public static final String ATTRIBUTE_VIDEO_INPUT_LAYOUT_BKG_COLOR = "video-input-layout-bkg-clr";
	public static final String ATTRIBUTE_VIDEO_INPUT_CAMERA_LABEL = "video-input-camera-label";

	public static final String ATTRIBUTE_VIDEO_INPUT_CAPTURE_TXT = "video-input-capture-txt";
	public static final String ATTRIBUTE_VIDEO_INPUT_TAP_TO_CHANGE_TXT = "video-input-tap-to-change-txt";
	public static final String ATTRIBUTE_VIDEO_INPUT_USE_COUNT_DOWN_TIMER = "video-input-use-count-down-timer";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORDING_FINISHED_TXT = "video-input-recording-finished-txt";

	public static final String ATTRIBUTE_FILE_BROWSER_AUDIO_IMAGE = "fb-audio-img";
	public static final String ATTRIBUTE_FILE_BROWSER_VIDEO_IMAGE = "fb-video-img";
	public static final String ATTRIBUTE_FILE_BROWSER_FILE_IMAGE = "fb-file-img";
	public static final String ATTRIBUTE_FILE_BROWSER_FOLDER_IMAGE = "fb-folder-img";
	
	public static final String ATTRIBUTE_FORCE_SCROLL_DOWN_TEXT = "force-scroll-down-text";
	
	public static final String ATTRIBUTE_MENU_CELL_ACCESSORY = "menu-cell-accessory";
	public static final String ATTRIBUTE_MENU_ICON_HEIGHT = "menu-icon-height";
	
	public static final String ATTRIBUTE_MENU_CELL_ACCESSORY_IMAGE = "menu-cell-accessory-img";
	
	public static final String ATTRIBUTE_LIST_ALT_COLOR = "list-alt-clr";
	
	public static final String ATTRIBUTE_RANKING_NUMBER_FONT = "ranking-number-font";
	public static final String ATTRIBUTE_RANKING_NUMBER_COLOR = "ranking-number-clr";
	public static final String ATTRIBUTE_MENU_SELECTOR_HEIGHT = "sel-height";
	
	public static final String ATTRIBUTE_INLINE_TITLE_FLAG = "inline-title-flag";
	public static final String ATTRIBUTE_INLINE_TITLE_BKG_COLOR = "inline-title-bkg-clr";
	public static final String ATTRIBUTE_INLINE_TITLE_PADDING = "inline-title-padding";	 
	public static final String ATTRIBUTE_INLINE_TITLE_BOTTOM_PADDING = "inline-title-bottom-padding";	
	public static final String ATTRIBUTE_INLINE_TITLE_TEXT_FONT = "inline-title-txt-font";
	public static final String ATTRIBUTE_INLINE_TITLE_TEXT_COLOR = "inline-title-txt-clr";
	public static final String ATTRIBUTE_INLINE_TITLE_SHADOW_COLOR = "inline-title-shadow-clr";	
	public static final String ATTRIBUTE_INLINE_TITLE_ALIGNMENT = "inline-title-alignment";
	
	public static final String ATTRIBUTE_DATE_INPUT_FUTURE_DATE_TEXT = "dateinput-future-date-txt";
	public static final String ATTRIBUTE_DATE_INPUT_TOO_EARLY_DATE_TEXT = "dateinput-too-early-txt";
	public static final String ATTRIBUTE_DATE_INPUT_TOO_LATE_DATE_TEXT = "dateinput-too-late-txt";
	
	public static final String ATTRIBUTE_TEXT_ICON_LAYOUT_IMG = "text-icon-layout-img";
	public static final String ATTRIBUTE_TEXT_ICON_LAYOUT_PADDING = "text-icon-layout-padding";
	
	public static final String ATTRIBUTE_CHOICE_GRID_SELECTOR_INSETS = "choice-style-grid-selector-insets";
	public static final String ATTRIBUTE_CHOICE_GRID_ITEM_INSETS = "choice-style-grid-item-insets";	
	public static final String ATTRIBUTE_CHOICE_GRID_ITEM_BKG_CLR = "choice-style-grid-item-bkg-clr";
	
	public static final String ATTRIBUTE_BUFFERING_TEXT = "buffering-txt";
	
	public static final String ATTRIBUTE_INLINE_ALTERNATIVES_FLAG = "inline-alt-flag";

	public static final String ATTRIBUTE_SHOW_PAGE_SCROLL_BUTTONS = "show-page-scroll-buttons";
	public static final String ATTRIBUTE_SELECTOR_TEXTURE_IMAGE = "sel-txtr-img";
	
	public static final String ATTRIBUTE_SELECTOR_TEXTURE_PADDING = "sel-txtr-padding";
	
	public static final String ATTRIBUTE_SUBTITLE_TEXT = "subtitle-text";
	public static final String ATTRIBUTE_SUBTITLE_TEXT_COLOR = "subtitle-text-clr";
	public static final String ATTRIBUTE_SUBTITLE_TEXT_FONT = "subtitle-text-font";	
	public static final String ATTRIBUTE_SUB_HEADER_FLAG = "sub-header-flag";
	public static final String ATTRIBUTE_COMMAND_LAYOUT = "command-layout";	
	public static final String ATTRIBUTE_SCROLLBAR_COLOR = "scrl-clr";	
	public static final String ATTRIBUTE_SCROLLBAR_BACKGROUND_COLOR  = "scrl-bkg-clr";	
	
	public static final String ATTRIBUTE_POLLGRAPH_SUMMARY_LEGEND_TEXT = "pollgraph-summary-legend-text";
	
	public static final String ATTRIBUTE_SHOW_PREVIOUS_ANSWER = "show-previous-answer";
	
	public static final String ATTRIBUTE_SHOW_QUESTION_ID = "show-question-id";
	public static final String ATTRIBUTE_DATE_TXT = "date-txt";
	public static final String ATTRIBUTE_TIME_TXT = "time-txt";
	public static final String ATTRIBUTE_DATE_TIME_TXT = "date-time-txt";
	public static final String ATTRIBUTE_BORDER_COLOR = "border-clr";
	public static final String ATTRIBUTE_BORDER_SIZE = "border-size";
	public static final String ATTRIBUTE_BORDER_ROUND = "border-round";
	
	public static final String ATTRIBUTE_EXTRA_TEXT_1 = "extra-text1";
	public static final String ATTRIBUTE_EXTRA_TEXT_1_FONT = "extra-text1-font";
	public static final String ATTRIBUTE_EXTRA_TEXT_1_COLOR = "extra-text1-clr";
	
	public static final String ATTRIBUTE_DATA_TRANSFER_OVERLAY_TIMEOUT = "data-overlay-time";
	
	public static final String ATTRIBUTE_BARCODE_SCANNING_TEXT = "barcode-scanning-text";
	public static final String ATTRIBUTE_BARCODE_RESULT_TEXT = "barcode-result-text";
	public static final String ATTRIBUTE_BARCODE_FRAMING_IMAGE = "barcode-framing-img";
	
	public static final String ATTRIBUTE_TEXTITEM_BACKGROUND_COLOR = "text-item-bkg-color";
	
	public static final String ATTRIBUTE_FORM_INSETS = "form-insets";
	public static final String ATTRIBUTE_FORM_ITEM_MARGIN = "form-item-margin";
	public static final String ATTRIBUTE_FORM_INPUT_STYLE = "form-input-style";
	
	public static final String ATTRIBUTE_COMMAND_ITEM_MARGIN = "cmd-item-margin";
	
	public static final String ATTRIBUTE_AUDIO_RECORDED_TEXT = "arec-recorded-txt";
	public static final String ATTRIBUTE_AUDIO_REC_READY_TEXT = "arec-ready-txt";
	public static final String ATTRIBUTE_AUDIO_RECORDING_TEXT = "arec-recording-txt";
	public static final String ATTRIBUTE_AUDIO_REC_PLAYING_TEXT = "arec-playing-txt";	
	public static final String ATTRIBUTE_AUDIO_REC_STOPPING_TEXT = "arec-stopping-txt";
	public static final String ATTRIBUTE_AUDIO_REC_UPLOADING_TEXT = "arec-uploading-txt";

	public static final String ATTRIBUTE_DATE_INPUT_DISABLE_YEAR_INPUT = "dateinput-disable-year-input";
	
	public static final String ATTRIBUTE_COMMAND_BOTTOM_RIGHT_BACKGROUND_COLOR = "cmd-bottomright-bkg-clr";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_LEFT_BACKGROUND_COLOR = "cmd-bottomleft-bkg-clr";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_RIGHT_BACKGROUND_COLOR_HIGHLIGHTED = "cmd-bottomright-bkg-clr-highlighted";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_LEFT_BACKGROUND_COLOR_HIGHLIGHTED = "cmd-bottomleft-bkg-clr-highlighted";
	
	public static final String ATTRIBUTE_TEXT_INPUT_BORDER_COLOR_FOCUSED = "textinput-border-clr-focused";
	public static final String ATTRIBUTE_TEXT_INPUT_SHOW_FOCUSED_BORDER = "textinput-show-focused-border";
	
	public static final String ATTRIBUTE_TRANSITION_EFFECT = "transition";
	
	public static final String ATTRIBUTE_TOAST_ORIENTATION = "toast-orientation";
	
	public static final String ATTRIBUTE_MUST_MOVE_SLIDERS_TEXT = "must-move-sliders-txt";
			
	public static final String ATTRIBUTE_MUST_MEET_TOTAL_TEXT = "must-meet-total-txt";
	
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_SELECTS_FLAG = "choice-answer-selects-flag";
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_COMMAND = "choice-answer-cmd";
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_WITH_NUMKEY_FLAG = "choice-num-select-flag";
	
	public static final String ATTRIBUTE_TEXT_INPUT_WRITE_MORE_TEXT = "textinput-writemore-txt";
	public static final String ATTRIBUTE_TEXT_INPUT_EMAIL_ADDRESS_INVALID = "textinput-email-invalid-txt";
	
	public static final String ATTRIBUTE_SELECTOR_COLOR3 = "sel3-clr";
	public static final String ATTRIBUTE_SELECTOR_COLOR4 = "sel4-clr";
	
	public static final String ATTRIBUTE_SLIDER_CONTAINER_BKG_COLOR = "slider-container-bkg-color";
	public static final String ATTRIBUTE_SLIDER_CONTAINER_BORDER_COLOR = "slider-container-border-clr";
	
	public static final String ATTRIBUTE_INLINE_TITLE_BORDER_COLOR = "inline-title-border-clr";
	 
	
	public static final String ATTRIBUTE_CHOICE_GRID_COLS = "choice-style-grid-cols";

	/**
	 * `attributeNames` and `attributeValues` are parallel arrays: index i of one pairs with index
	 * i of the other. `parseAttributes` gives both the same length, and nothing resizes them
	 * afterwards.
	 */
	private String[] attributeNames;
	private String[] attributeValues;
	/**
	 * Nested style classes read after the attributes. This stays null for objects built by the
	 * stream-only constructor, and also when reading the nested count fails. If a nested class
	 * fails partway through, the array keeps its full length but the entries after the failure
	 * stay null.
	 */
	private StyleClass styleClasses[];
	 
	/**
	 * Used for nested entries. The superclass constructor receives the stream before
	 * `parseAttributes` reads from it, and no nested list is read here. This is what keeps nesting
	 * to a single level.
	 */
	public StyleClass(DataInputWrapper in) {
		super(in);
		parseAttributes(in);
	}

	/**
	 * Top-level form: the id goes to the superclass and the stream is read only here, attributes
	 * first and then the nested list. Any exception while reading nested classes is swallowed,
	 * leaving a usable object with its attributes and theme. Exceptions from `parseAttributes` are
	 * not caught and reach the caller.
	 */
	public StyleClass(String object_id, DataInputWrapper in) {
		super(object_id);
		parseAttributes(in);
		try {
			parseStyleClass(in);
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Reads an int count, then builds that many nested classes in stream order, each consuming its
	 * own attributes and theme. The array is assigned before the loop, so a failure partway leaves
	 * earlier entries filled. A negative count throws `NegativeArraySizeException`, which the
	 * calling constructor catches.
	 */
	private void parseStyleClass(DataInputWrapper in) {
		int sc_count = in.readInt();
		styleClasses = new StyleClass[sc_count];
		for(int i = 0 ; i < styleClasses.length;i++) {
			styleClasses[i] = new StyleClass(in);
		}
	}

	/**
	 * Stream layout: a short count N, then N pairs of UTF strings (name first, then value), then
	 * one UTF theme string. A count of 0 gives empty arrays, but the theme string is still read. A
	 * negative short throws `NegativeArraySizeException` out of the constructor. Both arrays are
	 * sized from the one count, which keeps them the same length.
	 */
	private void parseAttributes(DataInputWrapper in) {
		attributeNames = new String[in.readShort()];
		attributeValues = new String[attributeNames.length];
		for (int i=0; i<attributeNames.length; i++) {
			attributeNames[i] = in.readUTF();			
			attributeValues[i] = in.readUTF();
		}
		styleTheme = in.readUTF(); // read theme or empty string
	}
	
	/**
	 * Reports this object's kind through the superclass's type constant.
	 */
	@Override
	public int getObjectType() {
		return TYPE_STYLE_CLASS;
	}
	
	/**
	 * Linear scan by exact, case-sensitive name; with duplicate names the first pair in stream
	 * order wins. Returns null when no attribute matches, including when `attr` is null, since
	 * `equals(null)` is false.
	 */
	public String getValue(String attr) {
		for (int i=0; i<attributeNames.length; i++) {
			if(attributeNames[i].equals(attr)) {
				return attributeValues[i];
			}
		}
		return null;
	}
	
	/**
	 * Searches nested classes by the object id each one got from its superclass and returns the
	 * first match. Returns null when none matches or no nested list was read.
	 */
	public StyleClass getStyleClass(String id) {
		if(styleClasses != null) {
			for(int i = 0; i< styleClasses.length;i++) {
				if(styleClasses[i].getObjectId().equals(id)) {
					return styleClasses[i];
				}
			
			}	
		}
		return null;
	}
	
	/**
	 * Set by `parseAttributes` on every instance, nested ones included, so each nested class
	 * carries its own theme string.
	 */
	public String styleTheme;
	
	
	/**
	 * Reports 0 rather than failing when no nested list was read, so callers can loop on this
	 * without checking for null.
	 */
	public int getStyleClassCount() {
		return styleClasses == null ? 0 : styleClasses.length;
	}
	
	/**
	 * Has no bounds or null check. Callers must keep `i` below `getStyleClassCount()`, or the
	 * array access throws (`NullPointerException` when no nested list exists).
	 */
	public StyleClass getStyleClass(int i) {
		return styleClasses[i];
	}
	
	/**
	 * Valid indexes for `getAttributeName`, `getAttributeValue` and `getResourceAttribute` run
	 * from 0 to this count minus 1.
	 */
	public int getAttributeCount() {
		return attributeNames.length;
	}

	/**
	 * Returns the name at index i in stream order. It pairs with `getAttributeValue` at the same
	 * index.
	 */
	public String getAttributeName(int i) {
		return attributeNames[i];
	}

	public String getAttributeValue(int i) {
		return attributeValues[i];
	}

	/**
	 * Returns the resource reference an attribute points to, or null if it has none. Names ending
	 * in "img" return the whole value. Names ending in "font" return only the second
	 * space-separated word, and only if the value starts with "bitmap": for example "bitmap abc
	 * 12" gives "abc". Any other font value, or any other name, returns null.
	 */
	public String getResourceAttribute(int i) {
		String name = getAttributeName(i);
		String value = getAttributeValue(i);
		if (name.endsWith("font")) {
			// bitmap fonts: the resource id is the second space-separated word
			if (value.startsWith("bitmap")) {
				// Both spaces must exist: "bitmap abc" without a trailing word has no second space
				// and returns null.
				int first_space = value.indexOf(" ");
				if (first_space < 0)
					return null;
				// The search starts one past the first space, so the word returned lies strictly
				// between the first two spaces.
				int second_space = value.indexOf(" ",first_space+1);
				if (second_space < 0)
					return null;
				value = value.substring(first_space+1, second_space);
				return value;
			}
		} else if (name.endsWith("img")) {
			return value;
		}
		return null;
	}


	/**
	 * Parses a space-separated shorthand of one to four sizes, each read by `parsePixelValue` with
	 * dp as the default unit. One value sets all four sides. Two values set top/bottom, then
	 * left/right. Three set top, left/right, bottom. Four set top, left, bottom, right, matching
	 * the order the locals are passed to `Insets`. For example, "8 4" at density 2 gives top =
	 * bottom = 16 and left = right = 8. Tokens after the fourth are ignored.
	 */
	public static Insets parseInsets(String val, Insets def_val) {
		try {
			String[] parsed = val.split(" ");
			// -1 is the failure sentinel for every side. A side that fails to parse, or that
			// legitimately resolves to -1 (such as "-1px"), makes the whole call fall through to
			// `def_val`.
			int top = parsePixelValue(parsed[0], -1, "dp");
			if(top != -1) {
				if(parsed.length == 1) {
					return new Insets(top, top, top, top);
				} else {
					int left = parsePixelValue(parsed[1], -1, "dp");
					if(left != -1) {
						if(parsed.length == 2) {
							return new Insets(top, left, top, left);
						} else {
							int bottom = parsePixelValue(parsed[2], -1, "dp");
							if(bottom != -1) {
								if(parsed.length == 3) {
									return new Insets(top, left, bottom, left);
								} else {
									int right = parsePixelValue(parsed[3], -1, "dp");
									if(right != -1) {
										return new Insets(top, left, bottom, right);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A null `val` or another runtime failure lands here; it is logged, and the caller
			// still gets `def_val`.
			Console.println("Invalid formatted insets", e);
		}
		return def_val;
	}
	
	
	/**
	 * The scaling helpers read display metrics through this static application reference, so it
	 * must be set before any dp or sp value is parsed.
	 */
	public static Context getContext() {
		return Re4ctorApplication.currentApp;
	}
	
	/**
	 * Picks the unit from a "dp", "sp" or "px" suffix and strips it. With no suffix, the number
	 * stays whole and `def_suffix` decides the unit. dp is scaled by screen density, sp by
	 * font-scaled density, and px (or any other `def_suffix`) is just rounded. For example, "10dp"
	 * at density 1.5 gives (int)(15 + 0.5) = 15, and "12.6px" gives 13. "7" with default "dp" at
	 * density 2 gives 14. Only `NumberFormatException` is caught; a null `val` throws
	 * `NullPointerException` to the caller.
	 */
	public static int parsePixelValue(String val, int def_val, String def_suffix) {
		String p = null;		
		// The three suffix checks are independent; since a string can end with only one of them,
		// at most one sets `p`.
		if (val.endsWith("dp")) {
			p = "dp";
		}
		if (val.endsWith("sp")) {
			p = "sp";
		}
		
		if (val.endsWith("px")) {
			p = "px";
		}
		try {
			if (p != null) {
				val = val.substring(0, val.length() - (p.length()));
			} else {
				p = def_suffix;
			}
			
			// Parsing once up front makes a bad number fail before either scaling branch runs. The
			// scaling branches parse the same string again rather than reuse `fval`.
			float fval = Float.parseFloat(val);
			if (p.equals("dp")) {
				return getScaledPixelValue(Float.parseFloat(val));
			} else if (p.equals("sp")) {
				return getScaledFontSizePixelValue(Float.parseFloat(val));
			} 
			return Math.round(fval);
		} catch (NumberFormatException e) {
		}
		
		// `val` has already lost any suffix by this point, so the warning shows the number part
		// only when a suffix was present.
		Console.println("Warning: Could not parse value "+val);
		return def_val;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds half up for positive results. The cast truncates
	 * toward zero, so negatives round differently from `Math.round`: -3dp at density 2 gives
	 * (int)(-6 + 0.5) = -5, not -6.
	 */
	public static int getScaledPixelValue(float value) {
	  // Get the screen's density scale
	  final float scale = getContext().getResources().getDisplayMetrics().density;
	  // Convert the dps to pixels, based on density scale
	  return (int) (value * scale + 0.5f);	
	}
	
	/**
	 * Same rounding as `getScaledPixelValue`, but scaled by `scaledDensity`, which on Android also
	 * folds in the user's font size setting. The same sp value can therefore map to different
	 * pixel sizes on one device.
	 */
	public static int getScaledFontSizePixelValue(float value) {
	  // Get the screen's font scale
	  final float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
	  // Convert the sps to pixels, based on font scale
	  return (int) (value * scale + 0.5f);	
	}
	
}
