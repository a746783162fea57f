/*
 * Model contract for a single text question. It reports which input kind applies, such as numbers
 * only, phone, numeric, decimal, email or password. It also gives minimum and maximum sizes and
 * the allowed decimal places, validates the entered text, and moves focus on a given EditText.
 */
package com.drabevan.say.ui.interfaces;

import android.widget.EditText;

public interface SayUITextInputInterface extends SayUIQuestionInterface {

    boolean acceptNumbersOnly();
   
    public boolean isOptionalResponse();

    int getInputMinSize();

	int getInputMaxSize();

	boolean isPhoneNumber();

	boolean isNumericField();

	boolean isDecimalField();

	boolean isEmailField();
	
	boolean isPasswordField();
	

    public boolean validateAnswer(String textEntered);

    public String getValidationErrorString();

    public void requestFocus(EditText questionEditText);

	public void clearFocus(EditText questionEditText);
	
	String getInputMin();

	public int getDecimalPlacesAllowed();
}
