package com.drabevan.compass.dbcache;

/**
 * Thrown when a database resource file exists but cannot be opened as a database.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}
}
