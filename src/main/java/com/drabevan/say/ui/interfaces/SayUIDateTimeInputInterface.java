/*
 * Model contract for a date or time question. It supplies the mode and initial date, validates a
 * chosen Date with an error string for failures, and updates the given DatePicker, with its change
 * listener, or the TimePicker.
 */
package com.drabevan.say.ui.interfaces;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Date;

public interface SayUIDateTimeInputInterface extends SayUIQuestionInterface {

    public boolean isOptionalResponse();

	public int getMode();

	public Date getInitialDate();

	public boolean validateAnswer(Date d);

	public String getValidationErrorString();
	
	public void updateDate(DatePicker dp, DatePicker.OnDateChangedListener listener);

	public void updateTime(TimePicker tp);
}
