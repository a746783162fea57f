package com.dorvovik.survey;

import com.dorvovik.ReactorController;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads date and time texts in the shapes the app writes them: "yyyy-MM-dd HH:mm" (piped date
 * answers), "d.M.yyyy HH:mm:ss" (DateInput.dateToString), their date-only and time-only parts,
 * and epoch milliseconds.
 */
public class DateTimeHandler extends Re4ctorPlugin
{
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

	/** Shape of a date text (regular expression) and the pattern that reads it. */
	private static final String[][] PATTERNS = {
		{ "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}", "yyyy-MM-dd HH:mm:ss" },
		{ "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}", "yyyy-MM-dd HH:mm" },
		{ "\\d{4}-\\d{1,2}-\\d{1,2}", "yyyy-MM-dd" },
		{ "\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d{2}:\\d{2}", "d.M.yyyy HH:mm:ss" },
		{ "\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d{2}", "d.M.yyyy HH:mm" },
		{ "\\d{1,2}\\.\\d{1,2}\\.\\d{4}", "d.M.yyyy" },
		{ "\\d{1,2}:\\d{2}:\\d{2}", "HH:mm:ss" },
		{ "\\d{1,2}:\\d{2}", "HH:mm" },
	};

	ReactorController reactorController;
	SurveyHandler surveyHandler;

	public DateTimeHandler(ReactorController controller, SurveyHandler survey_handler)
	{
		reactorController = controller;
		surveyHandler = survey_handler;
	}

	/**
	 * @return the SimpleDateFormat pattern matching the shape of date_string; default_pattern
	 * (or DEFAULT_PATTERN when that is null) if no shape matches
	 */
	public String useWhichPattern(String date_string, String default_pattern)
	{
		if (date_string != null) {
			String s = date_string.trim();
			for (int i = 0; i < PATTERNS.length; i++) {
				if (s.matches(PATTERNS[i][0])) return PATTERNS[i][1];
			}
		}
		return default_pattern != null ? default_pattern : DEFAULT_PATTERN;
	}

	/**
	 * @return the date written in date_string (a date text or epoch milliseconds), or null if it
	 * cannot be read
	 */
	public Date getTimeStamp(String date_string)
	{
		if (date_string == null || date_string.trim().length() == 0) return null;
		String s = date_string.trim();
		if (s.matches("\\d{9,}")) {
			return new Date(Long.parseLong(s));
		}
		SimpleDateFormat simp = new SimpleDateFormat(useWhichPattern(s, null), Locale.getDefault());
		return simp.parse(s, new ParsePosition(0));
	}
}
