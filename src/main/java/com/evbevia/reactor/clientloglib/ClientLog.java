/*
 * Static front end that tags each message with a fixed severity level and hands it to the single
 * shared ClientLogStore instance. Callers choose a severity by calling the matching method instead
 * of passing a level number.
 */
package com.evbevia.reactor.clientloglib;

/**
 * Helper class for device log message storage.
 */
public class ClientLog {

	/**
	 * A lower number means a more severe level. Filtering by level keeps every level at or below
	 * the chosen number, so LEVEL_WARNING (3) selects fatal, critical, error and warning.
	 */
	public static final int LEVEL_FATAL 	= 0;
	public static final int LEVEL_CRITICAL 	= 1;
	public static final int LEVEL_ERROR 	= 2;
	public static final int LEVEL_WARNING 	= 3;
	public static final int LEVEL_INFO 		= 4;
	public static final int LEVEL_DETAILS 	= 5;
	public static final int LEVEL_DEBUG 	= 6;
	
	/**
	 * Taken once when the class loads, so every static method writes through the same store.
	 */
	private static ClientLogStore clientLogStore = ClientLogStore.getInstance();
	
	public static void fatal(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_FATAL, log_tag, log_message);
	}
	
	public static void critical(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_CRITICAL, log_tag, log_message);
	}
	
	public static void error(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_ERROR, log_tag, log_message);
	}
	
	public static void warn(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_WARNING, log_tag, log_message);
	}
	
	public static void info(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_INFO, log_tag, log_message);
	}
	
	public static void details(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_DETAILS, log_tag, log_message);
	}
	
	public static void debug(String log_tag, String log_message) {
		clientLogStore.storeClientLogMessage(LEVEL_DEBUG, log_tag, log_message);
	}
}
