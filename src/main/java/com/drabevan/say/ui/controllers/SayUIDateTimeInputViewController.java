package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIDateTimeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.content.DateInput;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and/or time question with the platform pickers. Until the user changes a picker (or a
 * previous answer is shown) nothing counts as answered: the toolbar asks for a date or time, or
 * offers Skip when the answer is optional.
 */
public class SayUIDateTimeInputViewController extends SayUIViewController {

	public SayUIDateTimeInputInterface dateTimeInputModel;

	private DatePicker datePicker;
	private TimePicker timePicker;
	private boolean dateChosen = false;

	public SayUIDateTimeInputViewController(Context ctx, SayUIDateTimeInputInterface date_time_model) {
		super(ctx);
		dateTimeInputModel = date_time_model;
		initViews(ctx, null);
	}

	@Override
	public SayUIInterface getModel() {
		return dateTimeInputModel;
	}

	private void initViews(Context ctx, AttributeSet attrs) {
		View tb = getBottomToolbar(ctx);

		rootView = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(dateTimeInputModel.getColorForIdentifier("C5"));
		LayoutInflater.from(ctx).inflate(R.layout.say_ui_datetime_input_layout, rootView);

		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.text_layout);
		TextView txt_view = getQuestionTextView(ctx, dateTimeInputModel.getHtmlQuestionText(), dateTimeInputModel.getColorForIdentifier("C2"));
		int DP_20 = getDpInPx(ctx, 20);
		txt_view.setPadding(DP_20, DP_20, DP_20, DP_20);
		ll.addView(txt_view, 0);
		if (dateTimeInputModel.getQuestionImage(ctx) != null) {
			ll.addView(getImageView(ctx), 1);
		}

		datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
		timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
		int mode = dateTimeInputModel.getMode();
		if (mode == DateInput.TIME) {
			datePicker.setVisibility(View.GONE);
		} else {
			dateTimeInputModel.updateDate(datePicker, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					dateChosen = true;
					validateAnswer();
				}
			});
		}
		if (mode == DateInput.DATE) {
			timePicker.setVisibility(View.GONE);
		} else {
			dateTimeInputModel.updateTime(timePicker);
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					dateChosen = true;
					validateAnswer();
				}
			});
		}
		// A previous answer is already a choice.
		dateChosen = dateTimeInputModel.setInitialValueFromAnswerPacket() != null;

		rootView.addView(tb);
		validateAnswer();
	}

	/**
	 * The pickers' value: the day at midnight, today at the picked time, or both.
	 */
	private Date getPickedDate() {
		int mode = dateTimeInputModel.getMode();
		Calendar cal = Calendar.getInstance();
		if (mode == DateInput.TIME) {
			cal.setTime(new Date());
		} else {
			cal.clear();
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
		if (mode != DateInput.DATE) {
			cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTime();
	}

	public void validateAnswer() {
		String alert = dateTimeInputModel.getToolbarText("NEXT");
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;

		if (!dateChosen) {
			if (dateTimeInputModel.isOptionalResponse()) {
				alert = dateTimeInputModel.getToolbarText("SKIP");
				state = SayUIToolbar.ToolbarState.StateSkip;
			} else {
				int mode = dateTimeInputModel.getMode();
				if (mode == DateInput.DATE) {
					alert = dateTimeInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_DATE_TXT, "Please select a date");
				} else if (mode == DateInput.TIME) {
					alert = dateTimeInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_TIME_TXT, "Please select a time");
				} else {
					alert = dateTimeInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_DATE_TIME_TXT, "Please select a date and time");
				}
				state = SayUIToolbar.ToolbarState.StateInfo;
			}
		} else if (!dateTimeInputModel.validateAnswer(getPickedDate())) {
			alert = dateTimeInputModel.getValidationErrorString();
			state = SayUIToolbar.ToolbarState.StateInfo;
		}
		toolbar.updateNextButton(alert, state);
	}

	/**
	 * The picked Date, or null (skip) while nothing has been chosen.
	 */
	@Override
	public Object getAnswer() {
		return dateChosen ? getPickedDate() : null;
	}
}
