/*
 * Adapts a Form into what an info-message screen shows: the first image and the first text item
 * among its form items, navigation calls passed on to the survey controller, and a countdown text
 * item matched against the survey's timeouts. Each lookup walks form.formItems in order and
 * resolves every item through the ReactorSection, so the constructor must have set both the form
 * and the section before any getter runs. When the controller is a SurveyInstance, its
 * SurveyHandler is cached; otherwise the handler stays null and the countdown lookup returns null.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.drabevan.say.ui.interfaces.SayUIInfoMessageInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class SayUIInfoMessageReactorModel extends SayUIReactorModel implements SayUIInfoMessageInterface, SayUIReactorInterface {
	
	public SurveyController srvController = null;
	public Form form = null;
	public SurveyHandler surveyHandler;
	
	public SayUIInfoMessageReactorModel(SurveyController controller, Form object, ReactorSection section) {
		super();		
		srvController = controller;
		form = object;	
		// contentObject is the base-class field that navigation and getModelObjectId read, so it
		// must point at the same form.
		contentObject = form;
		re4ctorSection = section;
		// Only a SurveyInstance supplies a SurveyHandler; for any other controller surveyHandler
		// stays null, which turns off getCountDownStringItem.
		if (srvController instanceof SurveyInstance) {
			surveyHandler = ((SurveyInstance)srvController).getSurveyHandler();
		}
	}
	
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// Inserts the bitmap into the device's MediaStore image collection and parses the returned
		// content URI string.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

    /**
     * Maps an EXIF orientation tag to clockwise degrees, e.g. ORIENTATION_ROTATE_180 gives 180;
     * normal, flipped or unknown tags all give 0.
     */
    private static int exifToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }	
	
    @Override
	public Bitmap getQuestionImage(Context context) {
		Bitmap img = null;
		// Only the first ImageItem in form order is used; null is returned when the form has none.
		for(int i=0;i<form.formItems.length;i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof ImageItem) {
				ImageItem ii = (ImageItem)cont_obj;
				img = re4ctorSection.getBitmapImage(ii.itemImage);
				break;
			}
		}
		return img;
	}
	
	public String getQuestionText() {
		String question_text = "";
		for(int i=0;i<form.formItems.length;i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof StringItem) {
				StringItem si = (StringItem)cont_obj;
				// Because of the break only the first StringItem contributes, so the concatenation
				// starts from the empty string and yields just that item's text.
				question_text = question_text + si.itemText;
				break;
			}
		}
		// The section compiles the raw text and the result is turned into a plain String here,
		// while getHtmlQuestionText returns the compiled CharSequence as it is.
		return re4ctorSection.getCompiledText(question_text).toString();
	}
	
    @Override
	public CharSequence getHtmlQuestionText() {
		String question_text = "";
		for(int i=0;i<form.formItems.length;i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof StringItem) {
				StringItem si = (StringItem)cont_obj;
				question_text = question_text + si.itemText;
				break;
			}
		}
		// HTML is stripped before compiling, except for the tags listed in htmlTagsToKeep.
		question_text = removeHtml(question_text,htmlTagsToKeep);
		return re4ctorSection.getCompiledText(question_text);
	}
	
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}
	
	/**
	 * The answer argument is not used; the controller advances from the form itself.
	 */
	public void invokeNextButton(Object answer) {
		srvController.next(contentObject);
	}
	
	public void invokeMenuButton() {
		// Opens the options menu of the root activity held by the static ReactorController.
		ReactorController.reactorController.rootActivity.openOptionsMenu();
	}

	public String setInitialValueFromAnswerPacket() {
		// Asks the controller twice, once to test for null and once to return the value; a null
		// controller or a null result gives the empty string.
		if (srvController != null && srvController.setInitialValueFromAnswerPacket() != null)
			return srvController.setInitialValueFromAnswerPacket();
		else 
			return "";
	}

    public boolean isBackButtonDisabled() {
    	return srvController.isBackButtonDisabled();
    }
	    
    public String getModelObjectId() {
    	return contentObject.objectId;
    }
	
	@Override
	public StringItem getCountDownStringItem() {
		
		// Without a SurveyHandler there are no timeouts to match, so null is returned.
		if (surveyHandler != null)
		{
			for(int i=0;i<form.formItems.length;i++) {
				FormItem fi = form.formItems[i];
				ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
				com.dorvovik.survey.SurveyInstance si = surveyHandler.getSurveyInstance(re4ctorSection.getCurrentUI());
				// Candidates are StringItems that carry a compass_timer property; the first whose
				// nonzero timer equals one of the handler's timeouts for the current UI's survey
				// instance is returned, e.g. compass_timer 30 matches the timeout string "30".
				if (cont_obj instanceof StringItem && cont_obj.hasProperty("compass_timer")) {
					StringItem stri = (StringItem)cont_obj;	
					if (surveyHandler.getTimeouts(si) != null)
					{						
						for (String t : surveyHandler.getTimeouts(si))
						{
							// A missing property reads as 0 and never matches; Integer.parseInt
							// throws NumberFormatException on a non-numeric timeout string.
							if ((cont_obj.getPropertyInt("compass_timer", 0) != 0) && 
								cont_obj.getPropertyInt("compass_timer", 0) == Integer.parseInt(t))
							{
								return stri;
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public ReactorSection getReactorSection() {
		return re4ctorSection;
	}

	@Override
	public SurveyInstance getSurveyInstance() {
		// Null when the controller is not a SurveyInstance.
		if (srvController instanceof SurveyInstance)
			return (SurveyInstance) srvController;
		else
			return null;
	}

}
