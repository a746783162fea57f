package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.drabevan.say.ui.interfaces.SayUIDateTimeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Model for a date and/or time question: a form whose first DateInput item gives the mode, the
 * initial value, the "min-date"/"max-date" limits (milliseconds) and the answer id.
 */
public class SayUIDateTimeInputReactorModel extends SayUIReactorModel implements SayUIDateTimeInputInterface, SayUIReactorInterface {

	public SurveyController srvController;
	public Form parentFormObject;
	public DateInput dateInput;

	private String validationErrorString = "";
	private Date initialDate;

	public SayUIDateTimeInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
		contentObject = cobj;
		re4ctorSection = rs;
		srvController = sc;
		parentFormObject = (Form) cobj;
		for (FormItem fi : parentFormObject.formItems) {
			if (re4ctorSection.getObject(fi.objectId) instanceof DateInput) {
				dateInput = (DateInput) re4ctorSection.getObject(fi.objectId);
				break;
			}
		}
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public int getMode() {
		return dateInput.getMode();
	}

	/**
	 * The date of a previous answer; otherwise the DateInput's initial date, which handlers of the
	 * "getInitialValueForDateInput" hook may replace. Falls back to now.
	 */
	@Override
	public Date getInitialDate() {
		if (initialDate == null) {
			AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if (ap != null && ap.dateAnswer != null) {
				initialDate = ap.dateAnswer;
			} else {
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("dateInput", dateInput);
				hook_data.put("initialDate", dateInput.getInitialDate());
				re4ctorSection.getReactorController().getHookManager().throwHook("getInitialValueForDateInput", hook_data);
				initialDate = (Date) hook_data.get("initialDate");
			}
			if (initialDate == null) {
				initialDate = new Date();
			}
		}
		return initialDate;
	}

	/**
	 * Returns the previously answered date as text, or null when the question has no answer yet.
	 */
	@Override
	public String setInitialValueFromAnswerPacket() {
		AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
		if (ap != null && ap.dateAnswer != null) {
			return DateInput.dateToString(ap.dateAnswer, getMode());
		}
		return null;
	}

	@Override
	public void updateDate(DatePicker dp, DatePicker.OnDateChangedListener listener) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getInitialDate());
		Date min_date = getLimit("min-date");
		Date max_date = getLimit("max-date");
		if (min_date != null) {
			dp.setMinDate(min_date.getTime());
		}
		if (max_date != null) {
			dp.setMaxDate(max_date.getTime());
		}
		dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), listener);
	}

	@Override
	public void updateTime(TimePicker tp) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getInitialDate());
		tp.setIs24HourView(DateFormat.is24HourFormat(tp.getContext()));
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	private Date getLimit(String property) {
		String value = dateInput.getProperty(property);
		if (value != null) {
			try {
				return new Date(Long.parseLong(value));
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	/**
	 * Fails for a missing date and for a date outside the "min-date"/"max-date" limits.
	 */
	@Override
	public boolean validateAnswer(Date d) {
		Date min_date = getLimit("min-date");
		Date max_date = getLimit("max-date");
		if (d == null || (min_date != null && d.before(min_date)) || (max_date != null && d.after(max_date))) {
			String style_text = getStyleString(ATTRIBUTE_INVALID_DATETIME_TXT, "Please enter a valid date");
			validationErrorString = re4ctorSection.getCompiledText(style_text).toString();
			return false;
		}
		return true;
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	@Override
	public boolean isOptionalResponse() {
		return contentObject.getBooleanProperty("optional_response", false);
	}

	@Override
	public Bitmap getQuestionImage(Context context) {
		for (FormItem fi : parentFormObject.formItems) {
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof ImageItem) {
				return re4ctorSection.getBitmapImage(((ImageItem) cont_obj).itemImage);
			}
		}
		return null;
	}

	/**
	 * The form title, followed after a blank line by the first StringItem of the form.
	 */
	private String getRawQuestionText() {
		String question_text = parentFormObject.objectTitle == null ? "" : parentFormObject.objectTitle;
		if (!question_text.equals(""))
			question_text = question_text + "\n\n";
		for (FormItem fi : parentFormObject.formItems) {
			ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof StringItem) {
				question_text = question_text + ((StringItem) cont_obj).itemText;
				break;
			}
		}
		return question_text;
	}

	@Override
	public String getQuestionText() {
		return re4ctorSection.getCompiledText(getRawQuestionText()).toString();
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		return re4ctorSection.getCompiledText(removeHtml(getRawQuestionText(), htmlTagsToKeep));
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	/**
	 * The answer is the picked Date; null moves on without saving, which skips an optional
	 * question.
	 */
	@Override
	public void invokeNextButton(Object answer) {
		if (answer != null) {
			srvController.saveAnswer(dateInput.getAnswer(re4ctorSection.getId(), (Date) answer));
		}
		srvController.next(contentObject);
	}

	@Override
	public void invokeMenuButton() {
		ReactorController.reactorController.rootActivity.openOptionsMenu();
	}

	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}
}
