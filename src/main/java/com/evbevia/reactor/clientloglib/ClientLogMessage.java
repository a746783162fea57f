/*
 * Mutable value object for one stored log row, mirroring the five table columns in the same order
 * the data source reads them.
 */
package com.evbevia.reactor.clientloglib;

public class ClientLogMessage {
	
	/**
	 * Used as the table's primary key. On an id clash the row may be stored under a suffixed id,
	 * while this field keeps the original.
	 */
	private String id;
	private int logLevel;
	private String logTag;
	private String logMessage;
	/**
	 * Compared against System.currentTimeMillis() when logs expire, so it is expected in epoch
	 * milliseconds.
	 */
	private long logTimestamp;
	
	public ClientLogMessage(String id, int log_level, String log_tag, String log_message, long log_timestamp) {
		this.id = id;
		this.logLevel = log_level;
		this.logTag = log_tag;
		this.logMessage = log_message;
		this.logTimestamp = log_timestamp;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public int getLogLevel() {
		return logLevel;
	}
	
	public void setLogLevel(int log_level) {
		this.logLevel = log_level;
	}

	public String getLogTag() {
		return logTag;
	}

	public void setLogTag(String log_tag) {
		this.logTag = log_tag;
	}

	public String getLogMessage() {
		return logMessage;
	}

	public void setLogMessage(String log_message) {
		this.logMessage = log_message;
	}

	public long getLogTimestamp() {
		return logTimestamp;
	}

	public void setLogTimestamp(long log_timestamp) {
		this.logTimestamp = log_timestamp;
	}
	
}
