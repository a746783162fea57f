/*
 * Model contract for a question with several text fields. Each field is keyed by a JSON key, which
 * yields its initial value and its own text-input model. All field values are passed together as
 * an array for change handling and validation.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUIMultipleTextInterface extends SayUIQuestionInterface {

    public List<JSONObject> getItemList();

	public String getInitialValue(String jsonKey);

	public SayUITextInputInterface getTextInputModel(String jsonKey);

    public String getValidationErrorString();

    public boolean validateAnswer(String[] subItemValues);

	public boolean isOptionalResponse();

	public void onTextChanged(String[] value);

	public Object getAnswer(JSONObject subItemToTest);

	public void checkAlternativeVisibility(Object selectedAlternative);

}
