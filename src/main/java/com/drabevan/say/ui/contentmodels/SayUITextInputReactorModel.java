/*
 * Adapts a TextInput content object for the text-entry screen: it reads the field's flags, limits
 * and title from the object, checks typed text against them, and hands answers and navigation to
 * the survey controller. Most getters return a fixed default (empty, false, -1 or 0) when the held
 * object is not a TextInput. srvController is a public field with no setter here, so it must be
 * assigned before the navigation methods or isBackButtonDisabled run; only
 * setInitialValueFromAnswerPacket tolerates it being null. validateAnswer writes
 * validationErrorString, which getValidationErrorString returns for display.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SayUITextInputReactorModel extends SayUIReactorModel implements SayUITextInputInterface, SayUIReactorInterface {

	protected String validationErrorString = "";
	
	public SurveyController srvController;

	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}
	
	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	@Override
	public String getQuestionText() {
		// Unlike getHtmlQuestionText, the title keeps its markup and only goes through the
		// section's getCompiledText.
		String question_text = "";
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			question_text = re4ctorSection.getCompiledText(txti.objectTitle).toString();
		}
		return question_text;
	}
	
	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence question_text = "";
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			// Tags outside htmlTagsToKeep are stripped first, and only then is the text compiled
			// by the section.
			question_text = removeHtml(txti.objectTitle, htmlTagsToKeep);
			question_text = re4ctorSection.getCompiledText(question_text.toString());
		}
		return question_text;
	}
	
	@Override
	public int getDecimalPlacesAllowed() {
		int decimal_places = -1;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			decimal_places = txti.getDecimalPlacesAllowed();
		}
		return decimal_places;
	}
	
	@Override
	public boolean isPhoneNumber() {
		boolean is_phone = false;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			is_phone = txti.isPhoneNumber();
		}
		return is_phone;
	}
	
	@Override
	public boolean acceptNumbersOnly() {
		boolean accept_numbers_only = false;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			accept_numbers_only = txti.acceptNumbersOnly();
		}
		return accept_numbers_only;
	}

	@Override
	public boolean isPasswordField() {
		boolean is_password_field = false;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			is_password_field = txti.isPasswordField();
		}
		return is_password_field;
	}
	
	@Override
	public boolean isEmailField() {
		boolean is_email = false;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			is_email = txti.isEmailField();
		}
		return is_email;
	}
	
	@Override
	public boolean isDecimalField() {
		boolean is_dec = false;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			is_dec = txti.isDecimalField();
		}
		return is_dec;
	}
	
	@Override
	public boolean isNumericField() {
		boolean is_numeric = false;
		// An object of type 7 counts as numeric even when it is not a TextInput, and this check
		// runs before the instanceof test.
		if(contentObject.getObjectType() == 7) {
			is_numeric = true;
		}
		else if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			is_numeric = txti.isNumericField();
		}
		return is_numeric;
	}
	
	@Override
	public void requestFocus(EditText input_view) {
		InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state, so a call while the keyboard is already
		// shown hides it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	@Override
	public void clearFocus(EditText input_view) {
		InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input_view.getWindowToken(), 0);
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		String initial_question_answer = "";
		if(srvController != null) {
			// Returns the controller's stored value, or empty when there is no controller or it
			// returns null.
			if(srvController.setInitialValueFromAnswerPacket() != null) {
				initial_question_answer = srvController.setInitialValueFromAnswerPacket();
			}
		}
		return initial_question_answer;
	}

	@Override
	public void invokeMenuButton() {
		ReactorController.reactorController.rootActivity.openOptionsMenu();
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	@Override
	public void invokeNextButton(Object answer) {
		// answer must be non-null because its toString becomes the saved text, and it is saved
		// before the controller moves on.
		AnswerPacket ap = new AnswerPacket(re4ctorSection.getId(), contentObject.objectId, answer.toString());
		srvController.saveAnswer(ap);
		srvController.next(contentObject);
	}

	@Override
	public String getInputMin() {
		String min_len = null;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			try {
				// Returns the raw min_len property, possibly null; isOptionalResponse and
				// validateAnswer treat null as no minimum.
				min_len = txti.getProperty("min_len");
			}
			catch(NumberFormatException nfe) {
			}
		}
		return min_len;
	}

	@Override
	public int getInputMinSize() {
		int min_len = 0;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			try {
				// Integer.parseInt throws NumberFormatException on a null or non-numeric property,
				// and then inputMin is used: "5" gives 5, "abc" gives inputMin.
				min_len = Integer.parseInt(txti.getProperty("min_len"));
			}
			catch(NumberFormatException nfe) {
				min_len = txti.inputMin;
			}
		}
		return min_len;
	}

	@Override
	public int getInputMaxSize() {
		// -1 means no limit, because validateAnswer applies a maximum only when it is 0 or more.
		int max_len = -1;
		if(contentObject instanceof TextInput) {
			TextInput txti = (TextInput)contentObject;
			max_len = txti.inputMaxSize;
		}
		return max_len;
	}

	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}

	@Override
	public boolean isOptionalResponse() {
		// Numeric and decimal fields read optional_response, email fields are always required, and
		// other fields are optional unless min_len is positive: min_len "3" makes the answer
		// required, and no min_len leaves -1, which is optional.
		boolean is_optional = false;
		if(isDecimalField() || isNumericField()) {
			is_optional = contentObject.getBooleanProperty("optional_response", false);
		}
		else if(isEmailField()) {
			is_optional = false;
		}
		else {
			int min_len = -1;
			if(getInputMin() != null) {
				min_len = getInputMinSize();
			}
			is_optional = (min_len <= 0);
		}
		return is_optional;
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	@Override
	public boolean validateAnswer(String input_text) {
		boolean valid = false;
		
		// Email fields are matched case-insensitively against the pattern below, and a mismatch
		// returns false before any length check.
		if(isEmailField()) {
			Pattern pattern = Pattern.compile("^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$", Pattern.CASE_INSENSITIVE);
		    Matcher matcher = pattern.matcher(input_text);
		    if(!matcher.matches()) {
				validationErrorString = getStyleString("sayui-toolbar-validate-valid-email", "Please insert an email address");
				validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
				return valid;
		    }
		}
		
		// Length limits apply only to fields that are neither numeric nor decimal; min_len stays
		// -1 when the property is absent, which turns the minimum off.
		if(!isDecimalField() && !isNumericField()) {
			int min_len = -1;
			if(getInputMin() != null) {
				min_len = getInputMinSize();
			}
			int max_len = getInputMaxSize();
			int input_text_length = input_text.length();
			
			// With both bounds set, the combined message is used: min 3, max 10 and input "ab"
			// give "Please enter between 3 and 10 characters". Placeholders are filled in before
			// getCompiledText runs.
			if(min_len > 0 && input_text_length < min_len && max_len >= 0) {
				validationErrorString = getStyleString("sayui-toolbar-validate-character-min-max", "Please enter between $min and $max characters");
				validationErrorString = validationErrorString.replace("$min", Integer.toString(min_len));
				validationErrorString = validationErrorString.replace("$max", Integer.toString(max_len));
				validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
				return valid;
			}
			// Reached only when there is no maximum, so only the minimum is named.
			if(min_len > 0 && input_text_length < min_len) {
				validationErrorString = getStyleString("sayui-toolbar-validate-character-min", "Please enter at least $min characters");
				validationErrorString = validationErrorString.replace("$min", Integer.toString(min_len));
				validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
				return valid;
			}
			// Input that is too long also gets the combined message when a positive minimum
			// exists: min 3, max 10 and 12 characters report between 3 and 10.
			if(max_len >= 0 && input_text_length > max_len && min_len > 0) {
				validationErrorString = getStyleString("sayui-toolbar-validate-character-min-max", "Please enter between $min and $max characters");
				validationErrorString = validationErrorString.replace("$min", Integer.toString(min_len));
				validationErrorString = validationErrorString.replace("$max", Integer.toString(max_len));
				validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
				return valid;
			}
			// With no positive minimum, max 10 and 12 characters give "Please enter maximum 10
			// characters".
			if(max_len >= 0 && input_text_length > max_len) {
				validationErrorString = getStyleString("sayui-toolbar-validate-character-max", "Please enter maximum $max characters");
				validationErrorString = validationErrorString.replace("$max", Integer.toString(max_len));
				validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
				return valid;
			}
		}
		
		// Reached when every check that applies has passed; validationErrorString is left
		// unchanged.
		valid = true;
		return valid;
	}
	
}
