package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;

import java.util.HashMap;

/**
 * Reports faults in a survey's own logic (e.g. a forbidden variable access). The report goes to
 * the console and, through the hook "clientLogStoreLogMessage", to the client log that is sent
 * to the server.
 */
public class ErrorReporter
{
	public static final String LOG_TAG = "SurveyLogic";
	/**
	 * ClientLog.LEVEL_ERROR
	 */
	public static final int LOG_LEVEL_ERROR = 2;

	public static void reportSurveyLogicProblem(String message)
	{
		Console.println("Survey logic problem: " + message);
		if (ReactorController.reactorController != null) {
			HashMap<String,Object> hook_data = new HashMap<String,Object>();
			hook_data.put("log_level", Integer.valueOf(LOG_LEVEL_ERROR));
			hook_data.put("log_tag", LOG_TAG);
			hook_data.put("log_message", message);
			ReactorController.reactorController.getHookManager().throwHook("clientLogStoreLogMessage", hook_data);
		}
	}
}
