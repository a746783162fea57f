/*
 * Builds a date-picker screen for a DateInput content object and turns the picked date into an
 * answer. initController must run first: it creates the two shared Calendar objects from the
 * input's initial date and reads optional min/max bounds. createContentView then builds the title
 * label, year and month navigation rows, a CalendarView and an optional Today button. The
 * navigation buttons move only showingCalendar, and updateCalendarUi refreshes the labels from it.
 * getAnswerPacket, setInitialValueFromAnswerPacket and validateAnswer all work on
 * selectedCalendar, and validation messages come from section style strings.
 */
package com.dorvovik.ui.controller;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.DateInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.CalendarView;
import com.dorvovik.ui.view.ReactorTextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarDateInputViewController extends Re4ctorViewController implements InputViewController {
    
    /**
     * Used for the month and year texts, and as the fallback when the "txt-clr" style is not set.
     */
    public static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    /**
     * Property key whose value is passed to invokeTarget after Today is pressed; when the property
     * is absent, no Today button is built.
     */
    public static String PROPERTY_TODAY_BUTTON_TARGET = "today-button-target";
    
    /**
     * These views are assigned only in createContentView, and updateCalendarUi dereferences them,
     * so it must not run before the view exists.
     */
    CalendarView calendar_view;
    ReactorTextView label_text;
    TextView mtext, ytext;
    
    /**
     * selectedCalendar holds the answered date and showingCalendar the month on screen; they are
     * separate instances, so paging months never changes the answer.
     */
    Calendar selectedCalendar, showingCalendar;
    
    /**
     * Each bound stays null when its property is missing or unparsable, and null means unbounded
     * for both the Today check and validateAnswer.
     */
    Date minimumDate = null;
    Date maximumDate = null;
    
    @Override
    public void initController() {
        super.initController();
        
        // getDateInput casts contentObject, so this controller only works when the content object
        // is a DateInput.
        DateInput di = getDateInput();
        selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(di.getInitialDate());
        
        showingCalendar = Calendar.getInstance();
        // Copying the time rather than the instance keeps the two calendars independent from the
        // start.
        showingCalendar.setTime(selectedCalendar.getTime());
        
        String mindate = contentObject.getProperty("min-date");
        if(mindate!=null) {
            try {
                // The property is read as milliseconds since the epoch, so "0" is the epoch
                // itself; a non-numeric value throws, is caught below and only logs a warning.
                minimumDate = new Date(Long.parseLong(mindate));
                Console.println("Minumum date set to: "+minimumDate);
            } catch (Exception e) {
                Console.w("Could not parse min date property: " +mindate);
            }
        }
        
        String maxdate = contentObject.getProperty("max-date");
        if(maxdate!=null) {
            try {
                maximumDate = new Date(Long.parseLong(maxdate));
                Console.println("Maximum date set to: "+maximumDate);
            } catch (Exception e) {
                Console.w("Could not parse max date property: " +maxdate);
            }
        }
    }
    
    /**
     * Maps an English month name, in any letter case, to the zero-based Calendar.MONTH value, for
     * example "March" gives 2; any other text gives -1.
     */
    public int getMonth(String month) {
        month = month.toLowerCase();
        return month.equals("january")?0:
                month.equals("february")?1:
                month.equals("march")?2:
                month.equals("april")?3:
                month.equals("may")?4:
                month.equals("june")?5:
                month.equals("july")?6:
                month.equals("august")?7:
                month.equals("september")?8:
                month.equals("october")?9:
                month.equals("november")?10:
                month.equals("december")?11:-1;
    }
    
    @Override
    public View createContentView() {
        LinearLayout content_view = new LinearLayout(getContext());
        content_view.setOrientation(LinearLayout.VERTICAL);
        
        // The "set-month" text is compiled through the section before matching, and a resolved
        // month fixes the view to that month.
        String month_to_set = this.getObject().getProperty("set-month");
        int month = -1;
        
        if(month_to_set!=null) {
        	month_to_set = this.getSection().getCompiledText(month_to_set).toString();
        	month = getMonth(month_to_set);
        }
        
        // Only the month changes here; the year of showingCalendar is kept, and if the month
        // already matches, the day is left as is.
        if(month>-1) {
        	if(showingCalendar.get(Calendar.MONTH)!=month) {
        		showingCalendar.set(Calendar.DAY_OF_MONTH, 1); // Choose the first month day. Won't work otherwise since the day can be X > max day of the monthn.
        	}
        	showingCalendar.set(Calendar.MONTH, month);
        }
        
        label_text = new ReactorTextView(getContext());
        label_text.setPadding(4,4,4,4);
        LinearLayout.LayoutParams label_lp = new LinearLayout.LayoutParams((int)LayoutParams.FILL_PARENT, (int)LayoutParams.WRAP_CONTENT);
        content_view.addView(label_text, label_lp);
                
            ScrollView sv = new ScrollView(getContext());
                LinearLayout datecontent_view = new LinearLayout(getContext());
                    datecontent_view.setOrientation(LinearLayout.VERTICAL);
                    
                    TableRow year_row = new TableRow(getContext());
                    // Arrow buttons are added only when no fixed month was set, so a fixed month
                    // also locks the year.
                    if(month==-1) {
                    	year_row.addView(getButton("  <  ", getYearClickListener(-1)));
                    }
                    ytext = new TextView(getContext());
                    ytext.setTextColor(DEFAULT_TEXT_COLOR);
                    ytext.setGravity(Gravity.CENTER_HORIZONTAL);
                    year_row.addView(ytext);
                    if(month==-1) {
                    	year_row.addView(getButton("  >  ", getYearClickListener(1)));
                    }
                    year_row.setGravity(Gravity.CENTER_HORIZONTAL);
                    
                    TableRow month_row = new TableRow(getContext());
                    if(month==-1) {
                    	month_row.addView(getButton("  <  ", getMonthClickListener(-1)));
                    }
                    mtext = new TextView(getContext());
                    mtext.setTextColor(DEFAULT_TEXT_COLOR);
                    mtext.setGravity(Gravity.CENTER_HORIZONTAL);
                    month_row.addView(mtext);
                    if(month==-1) {
                    	month_row.addView(getButton("  >  ", getMonthClickListener(1)));
                    }
                    month_row.setGravity(Gravity.CENTER_HORIZONTAL);
                    
                    TableLayout table = new TableLayout(getContext());
                    
                    // The year row is dropped when this style flag is true; the default is false,
                    // so it shows.
                    if(!reactorSection.getStyleFlag("dateinput-disable-year-input", getStyleClass(), false)) {
                        table.addView(year_row);
                    }
                    
                    table.addView(month_row);
                    datecontent_view.addView(table);
                    
                    
                    calendar_view = new CalendarView(getContext());
                    // The view receives the same calendar instances, so later changes made here
                    // appear once updateCalendarUi invalidates it.
                    calendar_view.setCalendars(selectedCalendar, showingCalendar);
                    calendar_view.setPadding(2,2,2,2);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)LayoutParams.FILL_PARENT, (int)LayoutParams.WRAP_CONTENT);
                datecontent_view.addView(calendar_view, lp);
                
                
                final String today_button_target = contentObject.getProperty(PROPERTY_TODAY_BUTTON_TARGET);
                
                if(today_button_target!=null) {
                    
                    // Only show if: (minimum date not set) OR (minimum date <= today) AND (maximum date not set) OR (maximum date >= today)
                    boolean show_button = true;
                    // The bounds are compared with the time at which the view is built; the button
                    // is not hidden again if the day passes a bound later.
                    if(minimumDate!=null) {
                        if(minimumDate.after(new Date())) {
                            show_button = false;
                        }
                    }
                    
                    if(maximumDate!=null) {
                        if(maximumDate.before(new Date())) {
                            show_button = false;
                        }
                    }
                    
                    if(show_button) {
                        final Button today_button = getButton("Today", new View.OnClickListener() {
                            public void onClick(View v) {
                                // Both calendars are set to the current moment, including time of
                                // day, before the refresh and the target call.
                                Calendar today = Calendar.getInstance();
                                selectedCalendar.setTime(today.getTime());
                                showingCalendar.setTime(today.getTime());
                                updateCalendarUi();
                                invokeTarget(today_button_target);
                            };
                        });
                        today_button.setGravity(Gravity.CENTER_HORIZONTAL);
                        datecontent_view.addView(today_button);
                    }
                    
                }
                
                
            sv.addView(datecontent_view);
        content_view.addView(sv);
    
        // This first refresh fills the month and year texts, which are created empty.
        updateCalendarUi();
        
        return content_view;
    }
    
    public void updateCalendarUi() {
        String label = getDateInput().objectTitle;
        label_text.setText(label);
        // The label is hidden when the DateInput title is null or empty, so it takes no space.
        if(label==null || label.length()==0) {
            label_text.setVisibility(View.GONE);
        } else {
            label_text.setVisibility(View.VISIBLE);
        }
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] months = symbols.getMonths();
        // Month names come from the default locale, indexed by the zero-based month, so MONTH 0
        // gives that locale's first month name.
        mtext.setText(months[showingCalendar.get(Calendar.MONTH)]);
        ytext.setText(Integer.toString(showingCalendar.get(Calendar.YEAR)));
        calendar_view.invalidate();
    }
    
    public Button getButton(String text, android.view.View.OnClickListener listener) {
        ReactorButton button = new ReactorButton(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
    
    /**
     * Calendar.add carries into the year, so stepping +1 from the twelfth month shows the first
     * month of the next year; the day is clamped, so day 31 moved into a 30-day month becomes day
     * 30.
     */
    public View.OnClickListener getMonthClickListener(final int steps) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                showingCalendar.add(Calendar.MONTH, steps);
                updateCalendarUi();
            }
        };
    }
    
    /**
     * Adding years keeps the month; a leap day moved to a non-leap year is clamped to day 28.
     */
    public View.OnClickListener getYearClickListener(final int steps) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                showingCalendar.add(Calendar.YEAR, steps);
                updateCalendarUi();
            }
        };
    }
    
    public DateInput getDateInput() {
        return (DateInput)contentObject;
    }
    
    @Override
    public void revalidate() {
        super.revalidate();
        // Styling is applied only once the views exist; the bold clone is used for the month and
        // year headers and as the strong font of the calendar view.
        if(label_text!=null) {
            TextProperties tp = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
            int txt_clr = reactorSection.getStyleColor("txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR);
            tp.setTextColor(txt_clr);
            TextProperties strong_tp = (TextProperties)tp.clone();
            strong_tp.setFace(Typeface.defaultFromStyle(Typeface.BOLD));
            this.calendar_view.setFont(tp, strong_tp);
            this.ytext.setTypeface(strong_tp.getFontFace());
            this.ytext.setTextSize(strong_tp.getPointSize());
            this.mtext.setTypeface(strong_tp.getFontFace());
            this.mtext.setTextSize(strong_tp.getPointSize());
            
            // When no inline title font is styled, the label gets a copy of the plain font so
            // later changes to one do not affect the other.
            TextProperties title_tp = getSection().getStyleFont("inline-title-txt-font",getStyleClass(), null);
            if(title_tp==null) {
                label_text.setTextProperties((TextProperties)tp.clone());
            } else {
                label_text.setTextProperties(title_tp);
            }   
        }
    }
    
    @Override
    public AnswerPacket getAnswerPacket() {
        // The packet carries the section id, the object id and the date chosen by getDateAnswer.
        return new AnswerPacket(reactorSection.getId(), contentObject.objectId, this.getDateAnswer());
    }
    
    public Date getDateAnswer() {
        // Mode 1 answers with the date only
        return getDateInput().getMode()==1?getDateOnly(this.selectedCalendar):this.selectedCalendar.getTime();
    }
    
    /**
     * clear() zeroes every field, so the result is midnight of the selected day in the default
     * zone, or midnight GMT when disableDateInputTimeZoneBugfix is set.
     */
    public Date getDateOnly(Calendar cal) {
        Calendar newcal = Calendar.getInstance(TimeZone.getDefault());
        
        if(Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix) {
            newcal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        
        newcal.clear();
        newcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return newcal.getTime();
    }
    
    @Override
    public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
        if(ap.dateAnswer!=null) {
            
            Date d = ap.dateAnswer;
            
            // With the flag set, mode 1 answers were stored as midnight GMT; subtracting the local
            // offset restores local midnight of the same day, for example in UTC+2 midnight GMT
            // minus 2 hours is 22:00 GMT, which is 00:00 local.
            if(Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix) {
                
                if(getDateInput().getMode()==1) {
                    d = new Date(ap.dateAnswer.getTime() - selectedCalendar.getTimeZone().getOffset(ap.dateAnswer.getTime()));
                    
                }
            }
            
            selectedCalendar.setTime(d);
        } else {
            // With no stored date, the selection starts at the current moment.
            selectedCalendar.setTime(new Date());
        }
        // The view opens on the month of the restored selection.
        showingCalendar.setTime(selectedCalendar.getTime());
    }
    
    @Override
    public boolean validateAnswer(boolean show_message) {
        // Each check is active only when its style text is set, and the checks run in order
        // future, too early, too late; the first failure returns false and shows a toast only when
        // show_message is true.
        String future_date_txt = reactorSection.getStyleString("dateinput-future-date-txt", getStyleClass(), null);
        if(future_date_txt!=null) {
            // The full selected timestamp is compared with the current moment, time of day
            // included.
            if(selectedCalendar.getTime().after(new Date())) {
                if(show_message) {
                    Toast.makeText(getContext(), future_date_txt, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        String too_early_txt = reactorSection.getStyleString("dateinput-too-early-txt", getStyleClass(), null);
        if(too_early_txt!=null) {
            if(minimumDate!=null && selectedCalendar.getTime().before(minimumDate)) {
                if(show_message) {
                    Toast.makeText(getContext(), too_early_txt, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        String too_late_txt = reactorSection.getStyleString("dateinput-too-late-txt", getStyleClass(), null);
        if(too_late_txt!=null) {
            if(maximumDate!=null && selectedCalendar.getTime().after(maximumDate)) {
                if(show_message) {
                    Toast.makeText(getContext(), too_late_txt, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        return true;
    }
}
