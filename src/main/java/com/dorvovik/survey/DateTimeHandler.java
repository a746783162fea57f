package com.dorvovik.survey;

import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Reads date and time texts in the shapes the app writes them: "yyyy-MM-dd HH:mm" (piped date
 * answers), "d.M.yyyy HH:mm:ss" (DateInput.dateToString), their date-only and time-only parts,
 * and epoch milliseconds. Survey logic gets the function timestamp([date]), which gives the
 * time in milliseconds of a date text, or of now when no date is given.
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

	@Override
	public void handleHook(String hook_name, Map<String, Object> data)
	{
		if (hook_name.equals("compassResolveFunction")) {
			String function = (String) data.get("function");
			if (SurveyExpressionEvaluator.isFunction(function, "timestamp")) {
				SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
				String param = Script.getFirstParameter(function);
				String value;
				if (param == null || param.length() == 0) {
					value = String.valueOf(System.currentTimeMillis());
				} else {
					Date date = getTimeStamp(Script.unquoteString(survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(param)));
					value = date == null ? "" : String.valueOf(date.getTime());
				}
				data.put("value", survey_instance.expressionEvaluator.new OperandValue(value));
			}
		}
	}
}
