/*
 * Shows a survey countdown item. When the string item carries compass_timer, it builds a large
 * text view inside a RelativeLayout and starts an inner CountDownTimer that rewrites the text each
 * second with the remaining HH:mm:ss. The remaining time is the configured minutes minus the time
 * elapsed since surveyStartTime, never below zero. disposeItem cancels the timer, and items
 * without compass_timer produce a null view.
 */
package com.dorvovik.survey;

import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvovik.content.ContentObject;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.form.FormItemController;
import com.dorvovik.ui.view.ReactorTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimerItemController extends FormItemController {
	private ReactorTextView timerTextView = null;
	private Timer timer = null;
	/**
	 * Epoch milliseconds copied from the survey at construction; the two-argument constructor
	 * leaves it at 0.
	 */
	private long surveyStartTime;

	public TimerItemController(FormViewController formController, FormItem fi) {
		super(formController, fi);
	}

	public TimerItemController(FormViewController formController, FormItem fi, com.dorvovik.survey.SurveyInstance survey_instance) {
		super(formController, fi);
		surveyStartTime = survey_instance.surveyStartTime;
	}

	public View createItemView() {
		View item_view = null;
		ContentObject co = getItemObject();
		if(co instanceof StringItem) {
			StringItem item = (StringItem) co;
			if(item.hasProperty("compass_timer")) {
				// compass_timer is given in minutes; count down what is left since the survey started
				long timer_millis = Long.parseLong(item.getProperty("compass_timer")) * 1000 * 60;
				long now_millis = new Date().getTime();
				// Time elapsed since the survey started. For example, compass_timer 10 gives
				// 600000 ms, and 240000 ms elapsed leaves 360000 ms, first shown as about
				// 00:06:00. Once the elapsed time reaches the limit, the countdown starts at 0.
				long end_millis = now_millis - surveyStartTime;
				if (end_millis < timer_millis)
					end_millis = timer_millis - end_millis;
				else
					end_millis = 0;
				// Ticks every 1000 ms. A non-numeric compass_timer makes parseLong throw above,
				// before any view is built.
				timer = new Timer(end_millis, 1000);
				timerTextView = new ReactorTextView(getContext());
				timerTextView.setMovementMethod(LinkMovementMethod.getInstance());

				int txt_clr = getSection().getStyleColor("txt-clr", getItemStyleClass(), 0x00000000);
				TextProperties txt_font = getSection().getStyleFont("txt-font", getItemStyleClass());
				txt_font.setTextColor(txt_clr);

				LinearLayout.LayoutParams lp = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
				lp.weight = 1.0f;
				lp.gravity = Gravity.CENTER;
				timerTextView.setTextProperties(txt_font);
				timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);

				timerTextView.setLayoutParams(lp);
				setupTextView(timerTextView, co);

				RelativeLayout rl = new RelativeLayout(getContext());
				rl.setLayoutParams(lp);
				rl.addView(timerTextView, lp);
				item_view = rl;
				
				// The countdown starts as soon as the view is created, not when it is shown.
				timer.start();
			}
		}
		return item_view;
	}

	private void cancelTimer() {
		if(timer != null) {
			timer.cancel();
		}
	}

	private String getTimeString(long timemillis) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		// Formatting in UTC makes the millisecond count read as a duration rather than a local
		// clock time. HH wraps at 24 hours, so 25 hours prints 01:00:00.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(timemillis);
	}

	public class Timer extends CountDownTimer {
		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			timerTextView.setText("00:00:00");
			// Shows zeros explicitly, since the last onTick may have reported a value above zero.
			cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			timerTextView.setText(getTimeString(millisUntilFinished));
		}
	}
	
	public void disposeItem() {
		// Stops the countdown so it no longer updates timerTextView after the item is disposed.
		cancelTimer();
	}

}
