/*
 * Builds the screen for an information message: a full-size root RelativeLayout is filled from an
 * XML layout with the question text, an optional question image, an optional countdown and a
 * bottom toolbar whose button is always set to Next. When the model supplies a countdown item,
 * getCountDownView works out how much of a minutes-based limit is left since the survey started
 * and starts a one-second CountDownTimer that rewrites a large text view. viewWillDisappear
 * cancels that timer.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInfoMessageInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.content.StringItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @class SayUIInfoMessageViewController
 * 
 * Controller which handles an Information Message.
 * The Toolbar only displays the Next Button.
 * 
 * Handles the Compass timer if it is enabled.
 *
 */
public class SayUIInfoMessageViewController extends SayUIViewController 
{
	/**
	 * Created only when the model supplies a countdown item, so it stays null otherwise;
	 * viewWillDisappear checks for that before cancelling.
	 */
	private Timer timer;
	public TextView timerTextView;
	public SayUIInfoMessageInterface infoMessageModel;
	
	public SayUIInfoMessageViewController(Context context, SayUIInfoMessageInterface infomessage_model)
	{
		super(context);
		infoMessageModel = infomessage_model;
		initViews(context, null);
	}
	
	/**
	 * Without a model, infoMessageModel stays null, so initViews stops after creating the root
	 * layout: no text, no toolbar, and getModel returns null.
	 */
	public SayUIInfoMessageViewController(Context context) 
	{
		super(context);
		initViews(context, null);
	}

	public SayUIInfoMessageViewController(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initViews(context, attrs);
	}

	public SayUIInfoMessageViewController(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}	

	/**
	 * initViews
	 * 
	 * @param context
	 * @param attrs
	 */
	private void initViews(Context context, AttributeSet attrs) 
	{
		
	    rootView = new RelativeLayout(context);
	    
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		
		if(infoMessageModel == null) {
			return;
		}

		// Must run after infoMessageModel is set; constructors without a model stop before here.
		rootView.setBackgroundColor(infoMessageModel.getColorForIdentifier("C5"));

		// Inflate the layout from xml
		LayoutInflater.from(context).inflate(R.layout.say_ui_info_message_layout, rootView);
		
		// Set up to the textview for question
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.text_layout);
		TextView txt_view = getQuestionTextView(context, infoMessageModel.getHtmlQuestionText(), infoMessageModel.getColorForIdentifier("C2"));
		// Adds 20dp on the left and 15dp on the right on top of the padding getQuestionTextView
		// already set, keeping top and bottom unchanged.
		txt_view.setPadding(getDpInPx(context, 20) + txt_view.getPaddingLeft(), txt_view.getPaddingTop(), getDpInPx(context, 15) + txt_view.getPaddingRight(), txt_view.getPaddingBottom());
		setCustomFontForView(context, txt_view);
		ll.addView(txt_view, 0);
		
		// getQuestionImage is used only as a presence test here; getImageView builds the view that
		// is actually added.
		if(infoMessageModel.getQuestionImage(context) != null) {
			ll.addView(getImageView(context));
		}
		
		// Countdown string
		StringItem countdownitem = infoMessageModel.getCountDownStringItem();
		if(countdownitem != null) {
			ll.addView(getCountDownView(context, countdownitem));
		}
		
		// Set up the bottomToolBar
		rootView.addView(getBottomToolbar(context));

		// Show the Next button
		toolbar.updateNextButton(infoMessageModel.getToolbarText("NEXT"), SayUIToolbar.ToolbarState.StateNext);
		
	}

	/**
	 * getCountDownView
	 * 
	 * Returns a TextView counting down the remaining time of a COMPASS timed question.
	 * 
	 * @param context
	 * @param countdownitem
	 * @return
	 */
	private TextView getCountDownView(Context context, StringItem countdownitem)
	{
		// Get end time from string item wrt SurveyStartTime
		long timer_millis = Long.parseLong(countdownitem.getProperty("compass_timer")) * 1000 * 60;
		// Elapsed time is measured from the survey instance's start, not from when this screen
		// opened, so the countdown continues across screens.
		long now_millis = new Date().getTime();
		long end_millis = now_millis - infoMessageModel.getSurveyInstance().surveyStartTime;
		
		// Example: compass_timer "30" gives 1,800,000 ms; after 10 minutes elapsed (600,000 ms),
		// 1,200,000 ms remain. Once elapsed reaches the limit, the timer runs for 0 ms and goes
		// straight to onFinish.
		if(end_millis < timer_millis) {
			end_millis = timer_millis - end_millis;
		} else {
			end_millis = 0;
		}
		
		// A 1000 ms interval makes onTick update the text about once per second.
		timer = new Timer(end_millis, 1000);
		
		timerTextView = new TextView(context);
		timerTextView.setMovementMethod(LinkMovementMethod.getInstance());
		timerTextView.setTextColor(infoMessageModel.getColorForIdentifier("C2"));
		setCustomFontForView(context, timerTextView);
		timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
		// Placeholder shown until the first tick replaces it.
		timerTextView.setText("00:00:00");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1.0f;
		lp.gravity = Gravity.CENTER;
		timerTextView.setLayoutParams(lp);
		
		timer.start();
		
		return timerTextView;
	}

	@Override
	public void viewWillDisappear()
	{
		// Stops further ticks from writing to timerTextView once the screen is leaving.
		if(timer != null) {
			timer.cancel();
		}
		
		super.viewWillDisappear();
	}

	@Override
	public void viewWillAppear()
	{
		super.viewWillAppear();
	}

	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
	}
	
	/**
	 * @class Timer
	 * 
	 * Timer object used for COMPASS timer.
	 *
	 */
	public class Timer extends CountDownTimer
	{

		public Timer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// Forces the zero display, because the last onTick may arrive with a value just above
			// zero or not at all.
			timerTextView.setText("00:00:00");
			cancel();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			timerTextView.setText(getTimeString(millisUntilFinished));
		}
		
		private String getTimeString(long timemillis)
		{
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			// UTC keeps the milliseconds from being shifted by the local zone offset, so 1,200,000
			// ms prints as "00:20:00". Because HH is hour of day, a span of 24 hours or more wraps
			// around.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.format(timemillis);
		}
		
	}

	@Override
	public SayUIInterface getModel()
	{
		return infoMessageModel;
	}
	
	
}
