/*
 * Presents a text content object as a web-view question. It returns the object's title as plain
 * text or, after tag filtering, as text compiled by the reactor section, and it passes previous
 * and next actions to the survey controller. The constructor stores the section, controller and
 * content object that every other method reads. Command lookups search the content object's paired
 * command id and target arrays.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUIWebViewInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.TextBox;
import com.dorvovik.survey.SurveyController;

public class SayUIWebViewReactorModel extends SayUIReactorModel implements  SayUIWebViewInterface, SayUIReactorInterface {

    /**
     * May be null: isBackButtonDisabled then reports false, and the navigation methods call it
     * without a check.
     */
    public SurveyController srvController;

	public SayUIWebViewReactorModel(ContentObject contentObj, ReactorSection reactorSection, SurveyController surveyController) {

		this.re4ctorSection = reactorSection;
        this.srvController = surveyController;

		// question object
		this.contentObject = contentObj;
	}

    @Override
    public Bitmap getQuestionImage(Context context) {
        return null;
    }

    @Override
    public String getQuestionText() {
        // The cast requires the content object to be a TextBox; any other type throws
        // ClassCastException here.
        String question_text = ((TextBox)this.contentObject).objectTitle;
        if (question_text == null || "".equals(question_text)) {
            question_text = "";

        } else {
            // Strips one enclosing pair of single quotes, so 'Welcome' becomes Welcome; a title
            // quoted on only one side is left unchanged.
            if (question_text.startsWith("'") && question_text.endsWith("'")) {
                question_text = question_text.substring(1, question_text.length() - 1);
            }
        }
        return question_text;
    }

    @Override
    public CharSequence getHtmlQuestionText() {

        String question_text = ((TextBox)this.contentObject).objectTitle;
        CharSequence ht;

        if (question_text == null || "".equals(question_text)) {
            ht = "";

        } else {
            if (question_text.startsWith("'") && question_text.endsWith("'")) {
                question_text = question_text.substring(1, question_text.length() - 1);
            }
            // The unquoted title goes through the inherited removeHtml with htmlTagsToKeep before
            // the reactor section compiles it into the CharSequence shown.
            question_text = removeHtml(question_text, htmlTagsToKeep);

            ht = this.re4ctorSection.getCompiledText(question_text);
        }

        return ht;
    }

    @Override
    public void invokePreviousButton() {
        this.srvController.previous(this.contentObject, false);
    }

    @Override
    public void invokeNextButton(Object answer) {
        // The answer argument is not used; the controller receives only the content object.
        this.srvController.next(this.contentObject);
    }

    @Override
    public void invokeMenuButton() {
        // Uses the root activity held by the static ReactorController instance, so that instance
        // must already be set up.
        ReactorController.reactorController.rootActivity.openOptionsMenu();
    }

    @Override
    public String setInitialValueFromAnswerPacket() {
        // No earlier answer is restored; callers always get an empty string.
        return "";
    }

    @Override
    public boolean isBackButtonDisabled() {
        boolean b = false;
        if (this.srvController != null) {
            b = this.srvController.isBackButtonDisabled();
        }
        return b;
    }

    @Override
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    /**
     * commandIds and commandTargets are read as parallel arrays: with ids {"a","b"} and targets
     * {"x","y"}, command "b" returns "y". It returns null when nothing matches or the content
     * object is not a DisplayableObject.
     */
    public String findCommandTarget(String command) {
        if (contentObject instanceof DisplayableObject) {
            DisplayableObject disp_obj = (DisplayableObject) contentObject;

            for (int i = 0; i < disp_obj.commandIds.length; i++) {
                if (disp_obj.commandIds[i].equals(command)) {
                    return disp_obj.commandTargets[i];
                }
            }
        }
        return null;
    }
}
