/*
 * Reads and writes client log rows through the helper's writable database. open() must run before
 * any other method, because database stays null until then, and close() closes the helper, so
 * open() is needed again before further use. Inserts retry with altered ids on failure. Reads cap
 * results at 2000 rows. Deletes work by id, by age, or on the whole table.
 */
package com.evbevia.reactor.clientloglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientLogDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ClientLogDBHelper dbHelper;
	private String[] allColumns = { ClientLogDBHelper.COLUMN_LOG_ID,
			ClientLogDBHelper.COLUMN_LOG_LEVEL, ClientLogDBHelper.COLUMN_LOG_TAG,
			ClientLogDBHelper.COLUMN_LOG_MESSAGE, ClientLogDBHelper.COLUMN_LOG_TIMESTAMP};
	private static final String TAG = "ClientLogDataSource";
	/**
	 * 86,400,000 milliseconds per day. This fits in an int, so the product is not truncated before
	 * it widens to long.
	 */
	private static long DAY_IN_MILLIS = (1000 * 60 * 60 * 24);

	public ClientLogDataSource(Context context) {
		dbHelper = new ClientLogDBHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The row is built once from the message. Only the id value changes between retries.
	 */
	public void insertClientLogMessage(ClientLogMessage log_message) {
		ContentValues values = new ContentValues();
		values.put(ClientLogDBHelper.COLUMN_LOG_ID, log_message.getId());
		values.put(ClientLogDBHelper.COLUMN_LOG_LEVEL, log_message.getLogLevel());
		values.put(ClientLogDBHelper.COLUMN_LOG_TAG, log_message.getLogTag());
		values.put(ClientLogDBHelper.COLUMN_LOG_MESSAGE, log_message.getLogMessage());
		values.put(ClientLogDBHelper.COLUMN_LOG_TIMESTAMP, log_message.getLogTimestamp());
		
		int counter = 0;
		
		// Loops until some insert succeeds, at most 100 times, so a failure that is not an id
		// clash, such as a null tag, drops the message instead of retrying forever.
		while (true) {
			counter++;
		
			long insert_id = -1;

			try {
				insert_id = database.insertOrThrow(ClientLogDBHelper.TABLE_CLIENT_LOGS, null, values);
			} catch (SQLException e) {
				Log.d(TAG, "Could not insert client log message.");
				e.printStackTrace();
			}
			
			// After the 100th failed attempt the loop ends, and the message is dropped with only
			// debug output.
			if (insert_id != -1 || counter >= 100) {
				break;
			} else {
				// The suffix always builds on the message's own id, so it does not stack. For
				// example, "abc" clashes and becomes "abc_1", then "abc_2", and so on. The message
				// object keeps "abc".
				values.put(ClientLogDBHelper.COLUMN_LOG_ID, log_message.getId() + "_" + counter);
			}
		}
	}
	
	public void deleteClientLogMessage(String id) {
		database.delete(ClientLogDBHelper.TABLE_CLIENT_LOGS, ClientLogDBHelper.COLUMN_LOG_ID
				+ " = ?", new String[] { id });
	}

	public List<ClientLogMessage> getAllClientLogMessages() {
		long start = System.currentTimeMillis();
		List<ClientLogMessage> log_messages = new ArrayList<ClientLogMessage>();

		Cursor cursor = null;

		try {
			// With a limit of "2000" and no ORDER BY, SQLite decides which 2000 rows are returned
			// when more exist.
			cursor = database.query(ClientLogDBHelper.TABLE_CLIENT_LOGS,
					allColumns, null, null, null, null, null, "2000");

			// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned. If an error occurs partway through, the rows
			// read so far are still returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ClientLogMessage log_message = cursorToClientLogMessage(cursor);
				log_messages.add(log_message);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG, "Could not get all client log messages.");
			e.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
		}
		long stop = System.currentTimeMillis();
		Log.d(TAG, "Got all client log messages in: " + (stop - start) + "ms.");
		return log_messages;
	}
	
	public List<ClientLogMessage> getClientLogMessages(String log_level) {
		long start = System.currentTimeMillis();
		List<ClientLogMessage> log_messages = new ArrayList<ClientLogMessage>();

		Cursor cursor = null;

		try {
			// The level string is bound as a parameter and compared with <=. For example, "2"
			// yields levels 0, 1 and 2.
			cursor = database.query(ClientLogDBHelper.TABLE_CLIENT_LOGS,
					allColumns, ClientLogDBHelper.COLUMN_LOG_LEVEL + " <= ?", 
					new String[] { log_level }, null, null, null, "2000");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ClientLogMessage log_message = cursorToClientLogMessage(cursor);
				log_messages.add(log_message);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG, "Could not get client log messages according to log level.");
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		long stop = System.currentTimeMillis();
		Log.d(TAG, "Got log messages according to log level in: " + (stop - start) + "ms.");
		return log_messages;
	}
	
	public void deleteAllClientLogMessages() {
		int rows_affected = database.delete(ClientLogDBHelper.TABLE_CLIENT_LOGS, null, null);
		Log.d(TAG, "Deleted all client log messages. Log messages deleted: " + rows_affected);
	}
	
	private ClientLogMessage cursorToClientLogMessage(Cursor cursor) {
		// These index positions follow the order of allColumns, so reordering that array breaks
		// this mapping.
		ClientLogMessage message = new ClientLogMessage(cursor.getString(0), cursor.getInt(1), 
				cursor.getString(2), cursor.getString(3), cursor.getLong(4));
		return message;
	}
	
	public int getClientLogMessagesCount() {
		String select_sql = "select count(*) from " + ClientLogDBHelper.TABLE_CLIENT_LOGS;
		Cursor cursor = null;
		// -1 is returned when the count query fails, which callers can tell apart from an empty
		// table (0).
		int count = -1;
		
		try {
			cursor = database.rawQuery(select_sql, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			Log.d(TAG, "Could not get client log messages count.");
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return count;
	}
	
	/*
	 * Deletes log messages that are more than *storage_time* days old.
	 */
	public void deleteExpiredLogs(long storage_time) {
		Log.d(TAG, "Deleting logs that have been stored longer than " + storage_time + " days.");
		
		long now = System.currentTimeMillis();
		// For example, storage_time 7 subtracts 604,800,000 ms from now. Every row at or before
		// that instant is deleted.
		long expire_time = now - (DAY_IN_MILLIS * storage_time);
		
		Date date = new Date(expire_time);
		Log.d(TAG, "Deleting logs stored before: " + date.toString());
		// expire_time is a long joined straight into the WHERE clause, so no bind arguments are
		// passed.
		int rows_affected = database.delete(ClientLogDBHelper.TABLE_CLIENT_LOGS, 
				ClientLogDBHelper.COLUMN_LOG_TIMESTAMP + " <= " + expire_time, null);
		Log.d(TAG, "Deleted all expired logs. Log messages deleted: " + rows_affected);
	}
}
