/*
 * Wraps a SQLite database file obtained from a resource file store and looks up single string
 * values in one table by a text key column. The constructor opens the file and fixes the table,
 * key column and resource id. getStringFromDBOnIndexColumnFor then runs a parameterised lookup
 * through simpleQuery. checkIfSame lets callers tell whether an existing helper already serves the
 * same resource, table and key column.
 */
package com.drabevan.compass.dbcache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorvovik.Console;
import com.dorvovik.ResourceFileStore;

import java.io.File;
import java.io.FileNotFoundException;

public class AndroidSqliteDBHelper {

	private SQLiteDatabase dataBase;
	private String usingResourceFileWithId;
	private String dbName;
	private String indexColumn;
	
	// db_name = the table to query
	// index_col_name = the column name where to do the String lookup, the Id
	// file_res_id = id of the resource file that holds the database
	public AndroidSqliteDBHelper(String db_name, String index_col_name, String file_res_id) throws FileNotFoundException, DBException {
		
		
		// The resource id is resolved to a local file first, so a missing file ends construction
		// with FileNotFoundException before any database is opened.
		File db = ResourceFileStore.getResourceFile(file_res_id);
		if (!db.exists())
			throw new FileNotFoundException("There is no resource file with the id "+file_res_id);
		
		// A null cursor factory selects the default cursors; a database that did not open is
		// reported as DBException.
		dataBase = SQLiteDatabase.openOrCreateDatabase(db, null);
		if (!dataBase.isOpen())
			throw new DBException("There is no resource file with the id "+file_res_id);
		
		dbName = db_name;
		indexColumn = index_col_name;
        usingResourceFileWithId = file_res_id;
	}
    
	/**
	 * Returns the first column of the first matching row, or null when the query throws or matches
	 * nothing; extra matches are only logged.
	 */
	public String getStringFromDBOnIndexColumnFor(String index_col_value, String column) {
        Cursor c; 
        String ret = null;
        try {
            c = simpleQuery(index_col_value, column);
        } catch (SQLiteException e) {
            Console.println("Could not do query", e);
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
        }
        else {
            if (c.getCount() > 1)
                Console.println("WARNING simpleQuery used wrong, returned more than 1 line");
            if (c.moveToNext())
                ret = c.getString(0);
        }
        c.close();
        return ret;
	}
    
    private Cursor simpleQuery(String index_col_value, String column) throws SQLiteException {
        // Only the key value is bound as a parameter; table and column names go into the SQL text,
        // with column names bracketed so SQLite reads them as identifiers.
        return dataBase.rawQuery("SELECT ["+column+"] FROM "+dbName+" WHERE ["+indexColumn+"]=?", new String[] {index_col_value});
    }

    public boolean destroyDb() {
        if (dataBase != null)
            dataBase.close();
        return true;
    }
    
    String getName() {
        return dbName;
    }
    
    /**
     * True only when resource id, table name and key column all match exactly, case-sensitively.
     */
    boolean checkIfSame(String res_name, String name, String index_col) {
        if (usingResourceFileWithId.equals(res_name) &&
            name.equals(dbName) &&
            index_col.equals(indexColumn))
            return true;
        else
            return false;
    }
}
