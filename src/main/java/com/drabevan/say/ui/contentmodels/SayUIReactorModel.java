/*
 * Adapts a reactor section and its current content object to the SayUI interface, so screens can
 * fetch text, colours, images and style values for that object. Theme lookups go to
 * SayUIThemeReactorModel and style lookups go to the section, using the content object's own
 * style. Both re4ctorSection and contentObject must be set by a subclass or caller before any of
 * these are used. Target helpers walk space-separated lists, "ct" macro parameters and composite
 * targets to find which command reaches a target. Activity launches go through the current SayUI
 * view controller, and each caller's listener is kept by request code until onActivityResult hands
 * it the result.
 */
package com.drabevan.say.ui.contentmodels;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.SayUIRe4ctorViewController;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SayUIReactorModel implements SayUIInterface {

    /**
     * Section that resolves objects, drawables, compiled text and styles; every lookup in this
     * class goes through it.
     */
    public ReactorSection re4ctorSection;
    /**
     * The object being shown. The style methods and getCommandIdContainingTarget cast it to
     * DisplayableObject, and findTargetFromId casts it to Form, so it must be of the matching
     * type.
     */
    public ContentObject contentObject;
    /**
     * Default tag letters for removeHtml. Arrays.asList gives a fixed-size list, so replace the
     * list rather than add to it.
     */
    public List<Character> htmlTagsToKeep = Arrays.asList('b', 'i');
    /**
     * Listeners waiting for an activity result, keyed by the request code from
     * startActivityWithListener; each entry is removed when its result arrives.
     */
    private HashMap<Integer, SayUIActivityResultListener> resultListeners = new HashMap();

    /**
     * Style attribute keys that screens read through getStyleString and the related style calls.
     */
    public static final String ATTRIBUTE_DATE_TIME_TXT = "sayui-toolbar-date-time-txt";
    public static final String ATTRIBUTE_TIME_TXT = "sayui-toolbar-time-txt";
    public static final String ATTRIBUTE_DATE_TXT = "sayui-toolbar-date-txt";
    public static final String ATTRIBUTE_MIN_SELECT_TEXT = "sayui-toolbar-validate-min";
    public static final String ATTRIBUTE_MAX_SELECT_TEXT = "sayui-toolbar-validate-max";
    public static final String ATTRIBUTE_MIN_AND_MAX_SELECT_TEXT = "sayui-toolbar-validate-min-max";
    /**
     * Holds the same key as ATTRIBUTE_SUBTITLE_TEXT, so both constants read one style value.
     */
    public static final String ATTRIBUTE_SUBTITLE_SELECT_TXT = "subtitle-text";
    public static final String ATTRIBUTE_FILL_IN_ALL_FIELDS_TEXT = "sayui-toolbar-fill-in-all-fields-txt";
    public static final String ATTRIBUTE_NUM_INPUT_INVALID_NUMBER_TEXT = "sayui-toolbar-numinput-invalidnum-txt";
    public static final String ATTRIBUTE_NUM_INPUT_NO_MIN_TEXT = "sayui-toolbar-numinput-no-min-txt";
    public static final String ATTRIBUTE_NUM_INPUT_NO_MAX_TEXT = "sayui-toolbar-numinput-no-max-txt";
    public static final String ATTRIBUTE_NUM_INPUT_NO_MIN_MAX_TEXT = "sayui-toolbar-numinput-no-min-max-txt";
    public static final String ATTRIBUTE_TOOLBAR_ADD_VIDEO_TXT = "sayui-toolbar-validate-add-video";
    public static final String ATTRIBUTE_TOOLBAR_ADD_AUDIO_TXT = "sayui-toolbar-validate-add-audio";
    public static final String ATTRIBUTE_TOOLBAR_ADD_IMAGE_TXT = "sayui-toolbar-validate-add-image";
    public static final String ATTRIBUTE_TOOLBAR_VALIDATE_CHARACTER_MIN = "sayui-toolbar-validate-character-min";
    public static final String ATTRIBUTE_TOOLBAR_VALIDATE_CHARACTER_MAX = "sayui-toolbar-validate-character-max";
    public static final String ATTRIBUTE_TOOLBAR_VALIDATE_CHARACTER_MIN_MAX = "sayui-toolbar-validate-character-min-max";
    public static final String ATTRIBUTE_TEXT_INPUT_EMAIL_ADDRESS_INVALID = "sayui-toolbar-validate-valid-email";
    public static final String ATTRIBUTE_AUDIO_RETAKE = "sayui-audio-recorded-txt";
    public static final String ATTRIBUTE_AUDIO_RECORDING_LABEL = "sayui-audio-recording-txt";
    public static final String ATTRIBUTE_AUDIO_STOP_RECORDING = "sayui-audio-stop-recording-txt";
    public static final String ATTRIBUTE_IMAGE_RETAKE = "sayui-image-retake";
    public static final String ATTRIBUTE_VIDEO_RETAKE = "sayui-video-retake";
    public static final String ATTRIBUTE_INVALID_DATETIME_TXT = "sayui-toolbar-validate-datetime-txt";
    public static final String ATTRIBUTE_NO_ACTIVITIES_TXT = "sayui-no-activities-txt";
    public static final String ATTRIBUTE_AUDIO_PLAY_LABEL = "audio-play-label";
    public static final String ATTRIBUTE_AUDIO_INPUT_LABEL = "audio-input-label";
    public static final String ATTRIBUTE_VIDEO_PLAY_LABEL = "video-play-label";
    public static final String ATTRIBUTE_VIDEO_INPUT_CAMERA_LABEL = "video-input-camera-label";
    public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_TXT = "sayui-image-input-take-photo-txt";
    public static final String ATTRIBUTE_COMMAND_CLOSE_TEXT = "cmd-close-txt";
    public static final String ATTRIBUTE_SCANDIT_DISABLED_TXT = "sayui-scandit-txt-disabled";
    public static final String ATTRIBUTE_MAX_VIDEO_DURATION_TXT = "sayui-max-video-duration-txt";
    public static final String ATTRIBUTE_VIDEO_INPUT_TAP_TO_CHANGE_TXT = "video-input-tap-to-change-txt";
    public static final String ATTRIBUTE_VIDEO_INPUT_RECORDING_FINISHED_TXT = "video-input-recording-finished-txt";
    public static final String ATTRIBUTE_MAX_AUDIO_DURATION_TXT = "sayui-max-audio-duration-txt";
    public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_COMMAND = "choice-answer-cmd";
    public static final String ATTRIBUTE_IMAGE_INPUT_LIBRARY_LABEL = "sayui-image-input-library-label";
    public static final String ATTRIBUTE_MUST_WATCH_VIDEO = "sayui-toolbar-validate-must-watch-video-txt";
    public static final String ATTRIBUTE_IMAGE_INPUT_CAMERA_LABEL = "sayui-image-input-camera-label";
    public static final String ATTRIBUTE_SEARCH_BAR_HINT_TXT = "search-bar-hint-txt";
    public static final String ATTRIBUTE_SEARCH_BAR_CANCEL_BUTTON_TXT = "search-bar-cancel-button-txt";
    public static final String ATTRIBUTE_NO_INTERNET_CONNECTION_TXT ="sayui-no-internet-connection-txt";
    public static final String ATTRIBUTE_INSIDE_TXT = "sayui-toolbar-inside-txt";
    public static final String ATTRIBUTE_OUTSIDE_TXT = "sayui-toolbar-outside-txt";
    public static final String ATTRIBUTE_BARCODE_RESCAN = "sayui-barcode-rescan";
    public static final String ATTRIBUTE_AUDIO_INPUT_CAPTURE_TXT = "sayui-audio-input-capture-txt";
    public static final String ATTRIBUTE_MUST_MEET_TOTAL_TEXT = "sayui-must-meet-total-txt";
    public static final String ATTRIBUTE_VIDEO_INPUT_CAPTURE_TXT = "sayui-video-input-capture-txt";
    public static final String ATTRIBUTE_SUBTITLE_TEXT = "subtitle-text";
    public static final String ATTRIBUTE_SURVEY_LIST_DOWNLOADING = "sayui-surveylist-downloading";
    public static final String ATTRIBUTE_SURVEY_LIST_UPLOADING = "sayui-surveylist-uploading";
    public static final String ATTRIBUTE_SURVEY_LIST_UPLOAD_PENDING= "sayui-surveylist-upload-pending";
    public static final String ATTRIBUTE_SHOW_MORE_OPTIONS_BELOW = "sayui-show-more-options-below-enabled";
    public static final String ATTRIBUTE_VIDEO_INPUT_USE_COUNT_DOWN_TIMER = "video-input-use-count-down-timer";
    public static final String ATTRIBUTE_IMAGE_INPUT_COMPRESSION_RATIO = "image-compression-ratio";
    public static final String ATTRIBUTE_VIDEO_INPUT_STOP_BUTTON_ICON = "video-input-stop-button-icon";
    public static final String ATTRIBUTE_VIDEO_INPUT_SWITCH_BUTTON_ICON = "video-input-switch-button-icon";
    public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_BUTTON_ICON = "video-input-record-button-icon";
    public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_VIDEO_IMAGE ="video-input-record-video-img" ;
    public static final String ATTRIBUTE_IMAGE_INPUT_TAP_TO_CHANGE_TXT = "image-input-tap-to-change-txt";
    public static final String ATTRIBUTE_TOOLBAR_DONE = "sayui-toolbar-done";
    public static final String ATTRIBUTE_TOOLBAR_SKIP = "sayui-toolbar-skip";
    public static final String ATTRIBUTE_TOOLBAR_NEXT = "sayui-toolbar-next";
    public static final String ATTRIBUTE_VALIDATE_SLIDER = "sayui-toolbar-validate-slider";
    public static final String ATTRIBUTE_CURRENT_REMAINING = "sayui-toolbar-validate-current-remaining";
    public static final String ATTRIBUTE_SAYUI_TOOLBAR_VALIDATE_SCROLL_DOWN = "sayui-toolbar-validate-scroll-down";

    @Override
    public Drawable getResourceImageFromId(String identifier) {
        // Images and colours are resolved from the section alone, without the content object.
        return SayUIThemeReactorModel.getResourceImageFromId(identifier, re4ctorSection);
    }

    @Override
    public String getTextForIdentifier(String identifier) {
        // Text lookups also pass the content object, unlike the image and colour lookups.
        return SayUIThemeReactorModel.getTextFromId(identifier, contentObject, re4ctorSection);
    }

    @Override
    public int getColorForIdentifier(String identifier) {
        return SayUIThemeReactorModel.getColorFromId(identifier, re4ctorSection);
    }

    @Override
    public boolean isBackButtonDisabled() {
        return false;
    }

    @Override
    public boolean isAutoAdvance() {
        return false;
    }

    /**
     * Resolves the attribute against the content object's style and falls back to default_string;
     * throws ClassCastException if contentObject is not a DisplayableObject.
     */
    @Override
    public String getStyleString(String attribute_name, String default_string) {
        return re4ctorSection.getStyleString(attribute_name, ((DisplayableObject) contentObject).getStyle(), default_string);
    }

    @Override
    public String getStyleValue(String attribute_name) {
        return re4ctorSection.getStyleValue(attribute_name, ((DisplayableObject) contentObject).getStyle());
    }

    @Override
    public boolean getStyleFlag(String flag_attr, boolean default_flag) {
        return re4ctorSection.getStyleFlag(flag_attr, ((DisplayableObject) contentObject).getStyle(), default_flag);
    }

    /**
     * Macro matches count by default; see the three-argument form.
     */
    public boolean doesTargetContainTarget(String target, String containing_target) {
        return doesTargetContainTarget(target, containing_target, true);
    }

    // Recursively checks space-separated targets, "ct" macro parameters and composite targets.
    public boolean doesTargetContainTarget(String target, String containing_target, boolean accept_macro_match) {
        // A target such as "a b" is split on spaces and matches if any single part does; each part
        // then goes through the single-target checks below.
        String[] parts = ReactorController.splitString(target, " ");
        if (parts.length > 1) {
            for (int i = 0; i < parts.length; i++) {
                if (doesTargetContainTarget(parts[i], containing_target, accept_macro_match)) {
                    return true;
                }
            }
            return false;
        } else if (target.equals(containing_target) || (accept_macro_match && Script.isMacro(target, containing_target))) {
            return true;
        } else {
            String param;
            ContentObject target_object;
            int i;
            // For a ct macro, parameters are read by index until getParameter returns null, and
            // each one is checked recursively. If none matches, control still falls through to the
            // object lookup below.
            if (Script.isMacro(target, "ct")) {
                i = 0;
                while (true) {
                    param = Script.getParameter(target, i);
                    if (param == null) {
                        break;
                    } else if (doesTargetContainTarget(param, containing_target, accept_macro_match)) {
                        return true;
                    } else {
                        i++;
                    }
                }
            }
            // Otherwise the target is looked up as an object. Only a CompositeTarget is expanded
            // into its own target list; any other object, or a missing one, yields false.
            target_object = re4ctorSection.getObject(target);
            if (target_object instanceof CompositeTarget) {
                CompositeTarget ct = (CompositeTarget) target_object;
                String[] targets = ct.getTargets();
                for (i = 0; i < targets.length; i++) {
                    if (doesTargetContainTarget(targets[i], containing_target, accept_macro_match)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * commandIds and commandTargets are parallel arrays, so the id at index i belongs to the
     * target at i. Returns the id of the first command whose target reaches target, counting macro
     * matches, or null when none does. Example: targets ["a b", "c"] with ids ["x", "y"] and
     * target "b" gives "x".
     */
    public String getCommandIdContainingTarget(String target) {

            DisplayableObject dobj = (DisplayableObject) contentObject;
            for (int i = 0; i < dobj.commandIds.length; i++) {
                if (doesTargetContainTarget(dobj.commandTargets[i], target)) {
                    return dobj.commandIds[i];
                }
            }
            return null;

    }

    @Override
    public Application getCurrentApplication() {
        return Re4ctorApplication.currentApp;
    }

    @Override
    public Activity getRootActivity() {
        // Reads the shared ReactorController instance, so it must already exist with its root
        // activity.
        return ReactorController.reactorController.rootActivity;
    }

    @Override
    public void resetActivityToInitialRequestedOrientation() {
        ReactorController.reactorController.rootActivity.resetToInitialRequestedOrientation();
    }

    @Override
    public Drawable getDrawable(String id) {
        return re4ctorSection.getDrawable(id);
    }

    /**
     * Launches only when the current view controller is a SayUIRe4ctorViewController. That
     * controller is passed to the root activity as the ActivityResultListener, and sarl is stored
     * under the returned request code. Otherwise nothing is started and -1 is returned.
     */
    @Override
    public int startActivityWithListener(Intent intent, SayUIActivityResultListener sarl) {
        int req_code = -1;
        Re4ctorViewController current_vc = ReactorController.reactorController.uiController.getCurrentViewController();
        if (current_vc instanceof SayUIRe4ctorViewController) {
            req_code = ReactorController.reactorController.rootActivity.startActivityWithListener(intent, (ActivityResultListener) current_vc);
            this.resultListeners.put(Integer.valueOf(req_code), sarl);
        }
        return req_code;
    }

    @Override
    public void onActivityResult(int req_code, int res_code, Intent intent) {
        // The listener is removed before it is called, so a request code delivers at most once and
        // unknown codes are ignored.
        SayUIActivityResultListener sarl = (SayUIActivityResultListener) this.resultListeners.remove(Integer.valueOf(req_code));
        if (sarl != null) {
            try {
                sarl.onActivityResult(req_code, res_code, intent);
            } catch (Throwable t) {
                // Any Throwable from the listener is logged to the console rather than propagated.
                Console.println("Could not perform onActivityResult", t);
            }
        }
    }

    /**
     * Scans form items for one whose objectId equals id, ignoring case. Returns the target of that
     * item's first select_cmd command that has a target at the same index, or an empty string when
     * nothing matches. If a matching item has no such command, the scan goes on to later items.
     */
    public String findTargetFromId(String id) {
        String target = "";
        Form f = (Form) this.contentObject;
        boolean target_found = false;
        for (int i = 0; i < f.formItems.length; i++) {
            FormItem fi = f.formItems[i];
            if (fi.objectId.equalsIgnoreCase(id)) {
                String[] cmd_ids = fi.commandIds;
                for (int j = 0; j < cmd_ids.length; j++) {
                    // The length check guards against commandTargets being shorter than
                    // commandIds.
                    if (cmd_ids[j].equalsIgnoreCase("select_cmd") && fi.commandTargets != null && fi.commandTargets.length > j) {
                        target = fi.commandTargets[j];
                        target_found = true;
                        break;
                    }
                }
                // Stops the outer loop at the first found target, so earlier form items win.
                if (target_found) {
                    break;
                }
            }
        }
        return target;
    }

    @Override
    public boolean isOptionButtonDisabled() {
        return false;
    }

    @Override
    public String getToolbarText(String type) {
        // Maps NEXT, SKIP and DONE to their style keys, using the type itself as the default
        // label; any other type, including null, gives an empty string.
        if ("NEXT".equals(type)) {

            return getStyleString(ATTRIBUTE_TOOLBAR_NEXT, "NEXT");
        }
        if ("SKIP".equals(type)) {

            return getStyleString(ATTRIBUTE_TOOLBAR_SKIP, "SKIP");
        }
        if ("DONE".equals(type)) {
            return getStyleString(ATTRIBUTE_TOOLBAR_DONE, "DONE");
        }

        return "";
    }

    // Strips HTML tags, keeping tags whose first letter is in tags_to_keep.
    public String removeHtml(String text, List<Character> tags_to_keep) {
        StringBuffer result = new StringBuffer();
        // tag counts unmatched '<' of stripped tags. Text is copied only while tag is zero, and
        // copy_from marks where the visible run restarts after the last '>'.
        int tag = 0;
        int copy_from = 0;
        for (int t = 0; t < text.length(); t++) {
            char c = text.toLowerCase().charAt(t);
            // A '<' followed by a space, by a kept letter, or by '/' and a kept letter is left in
            // place, so "a < b" and "<b>" survive. Because tag is not raised for it, its matching
            // '>' is also kept.
            if (c == '<') {
                if (text.length() > t + 1) {
                    char next_char = text.charAt(t + 1);
                    if (next_char == '/' && text.length() > t + 2) {
                        char next_next_char = text.charAt(t + 2);
                        if (tags_to_keep.contains(Character.valueOf(next_next_char))) {
                            continue;
                        }
                    }
                    if (next_char == ' ' || tags_to_keep.contains(Character.valueOf(next_char))) {
                        continue;
                    }
                }
                // Only the first '<' of a run flushes the visible text before it; nested ones just
                // raise the count.
                if (tag == 0) {
                    result.append(text.substring(copy_from, t));
                }
                tag++;
            } else if (c == '>' && tag > 0) {
                tag--;
                copy_from = t + 1;
            }
        }
        // If a tag is still open at the end, the text after the last '>' is dropped.
        if (tag == 0) {
            result.append(text.substring(copy_from, text.length()));
        }
        return result.toString();
    }
}
