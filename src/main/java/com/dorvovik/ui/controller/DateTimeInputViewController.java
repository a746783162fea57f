package com.dorvovik.ui.controller;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dorvovik.content.DateInput;
import com.dorvovik.ui.view.InlineTitleView;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows one TimePicker whose minute is always snapped to the style's "minute-interval", starting
 * from the object's initial date string.
 */
public class DateTimeInputViewController extends Re4ctorViewController
{
    // Prop: timelimit_max
	public static final String PROPERTY_TIMELIMIT_MAX = "timelimit_max";
	// Prop: timelimit_min
	public static final String PROPERTY_TIMELIMIT_MIN = "timelimit_min";

	// Main view object
	private TimePicker timePicker = null;
	
	// Initial timepicker times
	private MyTime initTime = null;
	
	public View createContentView()
	{
		DateInput dateinput_obj = (DateInput)getObject();
		
		// Init initial time from the object
		String initval = dateinput_obj.initialDateString;
		// A null initial string leaves initTime null, so the setClock call below would throw; an
		// empty string keeps 00:00.
		setTimeInitials(initval);

		// Init timepicker object and set the initial time
		timePicker = createTimePicker();
		setClock(initTime.myHour, initTime.myMinute, timePicker);
		
		// Add timepicker object to main layout
		LinearLayout ll = new LinearLayout(getContext());
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if (hasInlineTitle() && currentScreenSupportsInlineTitle()) {
			InlineTitleView title = createInlineTitleView();
			ll.addView(title, lp);
		}
		
		LinearLayout.LayoutParams lpara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpara.gravity = Gravity.CENTER;
		ll.addView(timePicker, lpara);
		ll.setOrientation(LinearLayout.VERTICAL);
		return ll;
	}
	
	public TimePicker createTimePicker()
	{
		TimePicker tp = new TimePicker(this.getContext());
		
		// Snap changed minutes to the configured interval
		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() 
		{
			// The picker fires this listener again from inside setClock, so a no-op listener is
			// swapped in while the snapped value is written, then this listener is put back.
			public void onTimeChanged(TimePicker tp_view, int hour, int minute) 
			{
				// infinite loop control
				TimePicker.OnTimeChangedListener myNullTimeChangedListener = new TimePicker.OnTimeChangedListener()
				{
					public void onTimeChanged(TimePicker arg0, int arg1, int arg2) { }  
				};
				tp_view.setOnTimeChangedListener(myNullTimeChangedListener);
				
				setClock(hour, minute, tp_view);
				
				tp_view.setOnTimeChangedListener(this);
			}
		
		});
		
		return tp;
	}
	
	public boolean currentScreenSupportsInlineTitle() {
		return true;
	}
	
	public int getHour()
	{
		return timePicker.getCurrentHour();
	}
	
	public int getMinute()
	{
		return timePicker.getCurrentMinute();
	}

	//-------------------------------------------------------------------------------------------------
	// Private methods
	//-------------------------------------------------------------------------------------------------
	private int forceMinute(int minuteVal)
	{
		int minute = minuteVal;
		// An interval of 1 or less leaves the minute untouched.
		int interval = getSection().getStyleInteger("minute-interval", getStyleClass(), 1);
		if (interval > 1) {
			int current_minute = minute;
			int multiplier = (int)(current_minute / interval);
			int subtract = multiplier * interval;
			int result = current_minute - subtract;
			// With interval 15 and minute 22: multiplier 1, result 7, comparison 8, which is not
			// below 7, so 22 rounds up to 30. Minute 29 gives comparison 1 and rounds down to 15,
			// so a one-minute step of the picker moves a whole interval.
			int comparison = interval - result;
			if (comparison < interval/2) {
				// round down to the current interval
				current_minute = multiplier * interval;
			} else if (comparison == interval) {
				// exact mutiplier case
			} else {
				// Rounding up from the last slot reaches 60, for example 55 with interval 10;
				// setClock turns that into 0 of the next hour.
				current_minute = multiplier * interval + interval;
			}
			minute = current_minute;
		}
		return minute;
	}
	
	private String getPreZerosOff(String s)
	{
		// Strips leading zeros but keeps one character, so "00" becomes "0" and "07" becomes "7".
		while ((s.indexOf("0") == 0) && (s.length() > 1))
			s = s.substring(1, s.length());
		return s;
	}
	
	private class MyTime
	{
		int myHour = 0;
		int myMinute = 0;

		public void assingMyTime(String time)
		{
			if (time.compareTo("") != 0) 
			{
				parseTime(time);
			}
		}
		
		/**
		 * Expects at least two colons, as in "09:05:00"; with fewer, indexOf returns -1 and
		 * substring throws. "__now" takes the current local hour and minute instead.
		 */
		private void parseTime(String time)
		{
			if (time.compareTo("__now") == 0)
			{
				Calendar calnow = Calendar.getInstance();
				calnow.setTimeZone(TimeZone.getDefault());
				calnow.setTimeInMillis(System.currentTimeMillis());
				myHour = calnow.get(Calendar.HOUR_OF_DAY);
				myMinute = calnow.get(Calendar.MINUTE);
			}	
			else
			{
				// format: <hour>:<minute>:...
				
				// Get hours and minutes
				int h_end = time.indexOf(":");
				int min_end = time.indexOf(":",h_end+1);
				
				String h = time.substring(0, h_end);
				h = getPreZerosOff(h);
				String min = time.substring(h_end+1, min_end);			
				min = getPreZerosOff(min);
				// Set assigned values
				myHour = Integer.parseInt(h);
				myMinute = Integer.parseInt(min);
			}
			return;
		}
		
		// Returns -1, 0 or 1 when this time is earlier than, equal to or later than the given time
		private int compareMyTime(int hour_value, int minute_value)
		{
			int value = 0;
			if (myHour < hour_value) 
			{
				value = -1;
			}
			else if (myHour > hour_value)
			{
				value = 1;
			}
			else
			{
				// In the same hour, check minutes
				value = 0;
				if (myMinute < minute_value) {
					value = -1;
				} else if (myMinute > minute_value) {
					value = 1;
				}
			}
			return value;
		}
	}
	
	// Sets the initial values
	private void setTimeInitials(String initTimeString)
	{
		if (initTimeString != null)
		{
			initTime = new MyTime();
			initTime.assingMyTime(initTimeString);
		}
		return;
	}
	
	/**
	 * Only the minute is snapped; the hour is set as given unless the minute rounds up past the
	 * hour.
	 */
	private void setClock(int hour, int minute, TimePicker picker)
	{
		int forced = forceMinute(minute);
		// Rounding up past the last interval of the hour gives 0 of the next hour.
		if (forced == 60) {
			forced = 0;
			hour = (hour + 1) % 24;
		}
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(forced);
	}
}
