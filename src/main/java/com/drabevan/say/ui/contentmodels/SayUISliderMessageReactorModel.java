/*
 * Adapts a survey Form into the data a slider question screen needs. The constructor scans the
 * form's items once and keeps the first ChoiceInput it finds. It copies that input's menu items
 * into two parallel lists, items and labels, which the slider getters then read by position.
 * Question text and image come from the first StringItem and the first ImageItem in the form,
 * resolved through re4ctorSection. Navigation hands off to the SurveyController: next saves the
 * chosen index as an answer packet, and a previously saved answer is restored as a zero-based
 * index.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISliderMessageInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SayUISliderMessageReactorModel extends SayUIReactorModel  implements SayUISliderMessageInterface,SayUIReactorInterface{
	
	public SurveyController srvController;
	/**
	 * Starts empty and is only set by validateAnswer, so getValidationErrorString returns an empty
	 * string until validation has failed once.
	 */
	private String validationErrorString="";
	
	/**
	 * Stays null when the form has no items or no ChoiceInput; the slider label, icon and image
	 * methods dereference it, so they need a form that contains one.
	 */
	private ChoiceInput choiceInput;
	
	/**
	 * Kept parallel to choiceList: position i in both lists refers to the same MenuItem, in
	 * choiceItems order.
	 */
	public List<String> choiceListString;
	public List<MenuItem> choiceList;
	
	public Form parentFormObject;
	
	public SayUISliderMessageReactorModel(ContentObject cobj,ReactorSection rs, SurveyController sc){
		re4ctorSection = rs;
		srvController = sc;
		choiceList = new ArrayList<MenuItem>();
		choiceListString = new ArrayList<String>();
		// For anything other than a Form, contentObject and parentFormObject stay unset and both
		// choice lists stay empty.
		if (cobj instanceof Form) {
			contentObject = cobj;
			parentFormObject = (Form) cobj;
				// Returning here leaves choiceInput null and both lists empty, so getNumOfChoices
				// reports 0.
				if (parentFormObject.formItems == null)
					return;

				for (FormItem fi : parentFormObject.formItems) {
					if (re4ctorSection.getObject(fi.objectId) instanceof ChoiceInput ) {//only the first choice input is used
						choiceInput = (ChoiceInput) re4ctorSection.getObject(fi.objectId);
						for (MenuItem mi : choiceInput.choiceItems){
							choiceList.add(mi);
							choiceListString.add(mi.itemLabel);
						}
						break;
					}
				}

		}
	}
	
	@Override
	public String getSliderLeftLabel() {
		return (String)choiceInput.getProperty("slider-label-left");
	}

	@Override
	public String getSliderRightLabel() {
		return (String)choiceInput.getProperty("slider-label-right");
	}

	@Override
	public int getNumOfChoices() {
		return choiceList == null? 0 : choiceList.size();
	}

	@Override
	public List<MenuItem> getChoiceList() {
		return choiceList;
	}
	
	@Override
	public List<String> getChoiceListString(){
		return choiceListString;
	}

	
	/**
	 * Inserts the bitmap into the device media store under the title "Title" and parses the path
	 * string that the insert returns into a Uri.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	@Override
	public Bitmap getQuestionImage(Context context) {
		Bitmap img = null;
		// Without a Form this returns null; otherwise only the first ImageItem among formItems
		// supplies the bitmap, and any later image is ignored.
		if(parentFormObject != null)
		{
			for (int i=0; i < parentFormObject.formItems.length; i++){
				FormItem fi = parentFormObject.formItems[i];
				ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
				if(cont_obj instanceof ImageItem){
					ImageItem ii = (ImageItem) cont_obj;
					img = re4ctorSection.getBitmapImage(ii.itemImage);
					break;
				}
			}
		}
		return img;
	}

	@Override
	public String getQuestionText() {
		String question_text = parentFormObject.objectTitle; 
		// The title gets a blank line after it only when it is non-empty, so title "Q1" with item
		// text "Rate it" becomes "Q1\n\nRate it" before compilation, and an empty title gives just
		// "Rate it".
		if (!question_text.equalsIgnoreCase(""))
			question_text = question_text + "\n\n";
		for (int i=0; i < parentFormObject.formItems.length; i++){
			FormItem fi = parentFormObject.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if(cont_obj instanceof StringItem){
				question_text = question_text + ((StringItem) cont_obj).itemText;
				break;
			}
		}
		return re4ctorSection.getCompiledText(question_text).toString();
	}


	@Override
	public CharSequence getHtmlQuestionText() {
		String question_text = parentFormObject.objectTitle; 
		if (!question_text.equalsIgnoreCase(""))
			question_text = question_text + "\n\n";
		for (int i=0; i < parentFormObject.formItems.length; i++){
			FormItem fi = parentFormObject.formItems[i];
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if(cont_obj instanceof StringItem){
				question_text = question_text + ((StringItem) cont_obj).itemText;
				break;
			}
		}

		//strip out specific html tags
		question_text = removeHtml(question_text, htmlTagsToKeep);
		return re4ctorSection.getCompiledText(question_text);
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	@Override
	public void invokeNextButton(Object answer) {
		// A null answer skips saving but still advances. A non-null answer must be an Integer, or
		// the cast throws ClassCastException.
		if(answer != null){
			AnswerPacket ap = new AnswerPacket(
					 10,
					 re4ctorSection.getId(),
					 contentObject.objectId,
					 ((Integer)answer).intValue());
			 srvController.saveAnswer(ap);
		}
		srvController.next(contentObject);
	}

	@Override
	public void invokeMenuButton() {
		// open the overflow menu
        ReactorController.reactorController.rootActivity.openOptionsMenu();
	}

	@Override
	public int setInitialIntValueFromAnswerPacket() {
		// Only a SurveyInstance can look up a stored answer. answerNumber is read as one-based, so
		// a stored 3 becomes slider index 2; -1 means there is no prior answer.
		if(srvController instanceof SurveyInstance){
			 AnswerPacket ap = ((SurveyInstance)srvController).getAnswer(
					 ((SurveyInstance)srvController).getActiveQuestion().getMainAnswerId());
			 if(ap != null){
				 return ap.answerNumber-1;
			 }
		}
		return -1;
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		int answer = setInitialIntValueFromAnswerPacket();
		// -1 maps to null, and any index of 0 or more maps to its decimal string, for example 2 to
		// "2".
		if(answer >= 0){
			return Integer.toString(answer);
		}
		return null;
	}

	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}
	
	@Override
	public String getModelObjectId(){
		return this.contentObject.objectId;
	}

	// true if the form's response is optional
	@Override
	public boolean isOptionalResponse(){
		return ((Form)this.contentObject).getBooleanProperty("optional_response", false);
	}
	

	// the answer is not valid whenever the response is not optional
	@Override
	public boolean validateAnswer(){
		boolean isValid = true;

		if(!isOptionalResponse()){
			// The message is looked up by its style key, falls back to the given default text, and
			// is compiled through re4ctorSection before it is stored.
			String style_text = this.getStyleString("sayui-toolbar-validate-slider", "Please move the slider to continue");
			this.validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			isValid = false;	
		} 
		return isValid;
	}
	
	@Override
	public String getValidationErrorString(){
		return this.validationErrorString;
	}

	@Override
	public boolean displayChoiceIconsOnly(){
		// Any value present under choice_icon_height, whatever it is, switches the slider to icons
		// only.
		return (choiceInput.getProperty("choice_icon_height") == null) ? false : true;
	}

	@Override
	public Bitmap getSliderLeftImage(){
		// Uses the first choice item for the left end and the last for the right end, so an empty
		// choiceItems array throws ArrayIndexOutOfBoundsException.
		MenuItem item = choiceInput.choiceItems[0];
		return re4ctorSection.getBitmapImage(item.itemImage);
	}

	@Override
	public Bitmap getSliderRightImage(){
		MenuItem item = choiceInput.choiceItems[choiceInput.choiceItems.length -1];
		return re4ctorSection.getBitmapImage(item.itemImage);
	}

	@Override
	public Bitmap getSliderImageForIndex(int index){
		// index goes straight into choiceItems, so it must lie between 0 and length-1; it uses the
		// same order as choiceList.
		MenuItem item = choiceInput.choiceItems[index];
		return re4ctorSection.getBitmapImage(item.itemImage);
	}
}
