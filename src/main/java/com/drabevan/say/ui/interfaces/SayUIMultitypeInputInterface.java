/*
 * Model contract for a question that mixes several input types. The view gets the item list,
 * compiled texts and initial values by JSON key. It validates by passing its table rows, and asks
 * whether the numeric inputs are optional.
 */
package com.drabevan.say.ui.interfaces;

import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public interface SayUIMultitypeInputInterface extends SayUIQuestionInterface {

    public List<JSONObject> getItemList();

    public String getCompiledText(String numOrText);

	public String getValidationErrorString();

	public boolean validateAnswer(ArrayList<TableRow> rows);

	public boolean isOptionalResponse();

	public boolean hasOptionalNumericInputs();

	public String getInitialValue(String jsonKey);

}
