/*
 * A custom-drawn month grid: the first row shows weekday initials and six rows below show day
 * numbers from the calendar's first day of the week. setCalendars supplies two calendars. The day
 * of month in showingCalendar follows the finger during a touch, and on release its time is copied
 * into selectedCalendar. onDraw and selectDayAt walk the same cells, and selectDayAt uses the
 * cellWidth and cellHeight that onDraw last computed.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.dorvovik.Console;
import com.dorvovik.ui.TextProperties;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CalendarView extends View {
	
	int textColor = Color.BLACK;
	int backgroundColor = 0xffeeddff;
	int selectorColor = 0xffaa99ff;
	
	Paint textPaint = new Paint();
	Paint boldTextPaint = new Paint();
	Paint linePaint = new Paint();
	Paint selectorPaint = new Paint();
	/**
	 * One header row plus six week rows.
	 */
	int rowCount = 7;
	int columnCount = 7;
	int cellWidth = 34;
	int cellHeight = 22;
	
	DateFormatSymbols dateFormatSymbols;
	Calendar selectedCalendar; // The selected date (has hour, minutes, seconds etc)
	Calendar showingCalendar; // The month that is show in the calendar (same as default calendar, except day of month)

	public CalendarView(Context context) {
		super(context);
		
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		
		boldTextPaint.setColor(textColor);
		boldTextPaint.setAntiAlias(true);
		boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		boldTextPaint.setTextAlign(Paint.Align.RIGHT);
		
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// Down, move and up all highlight the day under the finger so the highlight
				// follows a drag; only up commits it, and other actions return false.
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					selectDayAt(event.getX(), event.getY());
					handled = true;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						selectedCalendar.setTime(showingCalendar.getTime());
					}
					break;
				}
				return handled;
			}
			
		});
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
		boldTextPaint.setColor(textColor);
	}

	public void setSelectorColor(int selectorColor) {
		this.selectorColor = selectorColor;
	}

	public void setCalendars(Calendar selectedCal, Calendar showingCal) {
		this.selectedCalendar = selectedCal;
		this.showingCalendar = showingCal;
		// Weekday names come from the default locale's symbols.
		this.dateFormatSymbols = new DateFormatSymbols();
	}

	public Calendar getSelectedCalendar() {
		return selectedCalendar;
	}

	public Calendar getShowingCalendar() {
		return showingCalendar;
	}

	public void setFont(TextProperties fontNormal, TextProperties fontBold) {
		textPaint.setTypeface(fontNormal.getFontFace());
		textPaint.setTextSize(fontNormal.getPointSize());
		setTextColor(fontNormal.getTextColor());
		
		boldTextPaint.setTypeface(fontBold.getFontFace());
		boldTextPaint.setTextSize(fontNormal.getPointSize());
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				             measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(int measureSpec) {
		int wantedWidth = 240;
		return getMeasurement(measureSpec, wantedWidth);
	}
	
	private int measureHeight(int measureSpec) {
		// Each row is 1.5 times the text line height, e.g. ascent -10 and descent 3 give 19, so 7
		// rows want 133 px plus padding.
		int wantedHeight = (int)((textPaint.descent()-textPaint.ascent())*1.5);
		return getMeasurement(measureSpec, rowCount*wantedHeight+getPaddingTop()+getPaddingBottom());		
	}
	
	private int getMeasurement(int measureSpec, int wantedSize){
		int result = 0;
		int specSize = MeasureSpec.getSize(measureSpec);
		 
		// EXACTLY takes the given size, AT_MOST caps the wanted size (240 wanted at most 200 gives
		// 200), and any other mode takes the wanted size.
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(wantedSize, specSize);
			break;
		default:
			result = wantedSize;
		}

		Console.println("getting measuerement: "+result+" (preferred="+wantedSize+")");
		return result;
	}
	
	public int getDayOfMonthStartIndex() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(showingCalendar.getTime());
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Returns the day number for the first cell of row 1, where values of 0 or less draw
		// blank; with weeks starting Sunday and the 1st on Wednesday, -(4 - 1) + 1 gives -2, so
		// day 1 lands in the fourth column.
		int dayOfMonthStartIndex = -(cal.get(Calendar.DAY_OF_WEEK)-cal.getFirstDayOfWeek());
		if(cal.getFirstDayOfWeek()==Calendar.MONDAY && dayOfMonthStartIndex == 1) {
			// The 1st is a Sunday while weeks start on Monday: start one full week back
			dayOfMonthStartIndex -= 7;
		}
		dayOfMonthStartIndex ++;
		return dayOfMonthStartIndex;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		canvas.drawColor(backgroundColor);
		
		// Until setCalendars has been called, only the background is painted.
		if (selectedCalendar == null || dateFormatSymbols == null || showingCalendar == null) return;

		
		linePaint.setColor(textColor);
		linePaint.setStyle(Paint.Style.STROKE);
		
		
		// Cell sizes come from the current size in each draw; integer division leaves spare pixels
		// at the right and bottom.
		cellWidth = (getWidth()-getPaddingLeft()-getPaddingRight())/columnCount;
		cellHeight = (getHeight()-getPaddingTop()-getPaddingBottom())/rowCount;
		
		String[] weekdays = dateFormatSymbols.getWeekdays();
		// Calendar weekday constants run from 1 (Sunday) to 7, matching getWeekdays indexes, whose
		// slot 0 is unused; that is why the wrap goes back to 1.
		int dayNameIndex = showingCalendar.getFirstDayOfWeek();
		int dayOfMonth = getDayOfMonthStartIndex();
		int daysInMonth = showingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// -1 means the selected date lies outside the shown month, so no cell gets the selector.
		int selectedDayInMonth = -1;
		if (selectedCalendar.get(Calendar.YEAR) == showingCalendar.get(Calendar.YEAR) && selectedCalendar.get(Calendar.MONTH) == showingCalendar.get(Calendar.MONTH)) {
			selectedDayInMonth = selectedCalendar.get(Calendar.DAY_OF_MONTH);
		}
		
		int todayDayInMonth = -1;
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.YEAR) == showingCalendar.get(Calendar.YEAR) && now.get(Calendar.MONTH) == showingCalendar.get(Calendar.MONTH)) {
			todayDayInMonth = now.get(Calendar.DAY_OF_MONTH);
		}
		
		for(int iRow=0;iRow<rowCount;iRow++) {
			int ry1 = getPaddingTop()+cellHeight*iRow;
			int ry2 = ry1+cellHeight;
			for(int iCol=0;iCol<columnCount;iCol++) {
				int rx1 = getPaddingLeft()+cellWidth*iCol;
				int rx2 = rx1+cellWidth;
				canvas.drawRect(rx1, ry1, rx2, ry2, linePaint);

				String txt = "";
				Paint tpaint = textPaint;
				
				if(iRow==0) {
					txt = Character.toString(weekdays[dayNameIndex].charAt(0));
					dayNameIndex++;
					if(dayNameIndex>=weekdays.length) {
						dayNameIndex=1;
					}
					tpaint = boldTextPaint;
				}
				else {
					// Cells outside 1 to daysInMonth stay blank but still advance the count,
					// keeping columns aligned with weekdays.
					if(dayOfMonth>0 && dayOfMonth<=daysInMonth) {
						if(selectedDayInMonth != -1 && selectedDayInMonth == dayOfMonth) {
							selectorPaint.setColor(selectorColor);
							RectF selectorRect = new RectF(rx1+2, ry1+2, rx2-1, ry2-1);
							canvas.drawRoundRect(selectorRect, 4, 4, selectorPaint);
						}
						if (todayDayInMonth != -1 && todayDayInMonth == dayOfMonth) {
							tpaint = boldTextPaint;
						}
						txt = Integer.toString(dayOfMonth);
					}
					dayOfMonth++;
				}
				// Both paints align right, so text ends 5 px from the cell's right edge, with the
				// baseline kept above the bottom by descent plus 2.
				canvas.drawText(txt, rx2-5, ry2-tpaint.descent()-2, tpaint);

			}
		}
		
	}

	public void selectDayAt(float x, float y) {
		Console.println("selecting day at "+x+","+y);
		
		int dayOfMonth = getDayOfMonthStartIndex();
		int daysInMonth = showingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// Row 0 holds headers, so the scan starts at row 1 and counts days the same way onDraw
		// does; touches on blank cells or outside the grid change nothing.
		for(int iRow=1;iRow<rowCount;iRow++) {
			int ry1 = getPaddingTop()+cellHeight*iRow;
			int ry2 = ry1+cellHeight;
			for(int iCol=0;iCol<columnCount;iCol++) {
				int rx1 = getPaddingLeft()+cellWidth*iCol;
				int rx2 = rx1+cellWidth;
				if (x>=rx1 && x<rx2 && y>=ry1 && y<ry2) {
					if(dayOfMonth>0 && dayOfMonth<=daysInMonth) {
						Console.println("SELECTED row:"+iRow+" col:"+iCol+" day:"+dayOfMonth);
						
						showingCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						invalidate();
						return;
					}
				}
				dayOfMonth++;
			}
		}
	}
}
