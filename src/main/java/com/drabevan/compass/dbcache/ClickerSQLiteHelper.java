/*
 * Keeps scanned barcodes with text timestamps in a per-id SQLite database through the platform's
 * SQLiteOpenHelper. The table is created on first open and dropped and rebuilt on a version
 * change. Single inserts go straight in. Batch inserts first drop entries already stored,
 * comparing with ClickerBarcode.equals, and then write the rest in one transaction. Rows can be
 * read one at a time, deleted by id or deleted all at once.
 */
package com.drabevan.compass.dbcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrotor.reupensapp.ClickerBarcode;

import java.util.ArrayList;
import java.util.List;

public class ClickerSQLiteHelper extends SQLiteOpenHelper {

	// Database Name + Version + Tables
	private static final int DATABASE_VERSION = 1;
	public static final String CLICKER_DATABASE_BASE_NAME = "clickerdb";
    private String CLICKER_DATABASE_NAME = null;
    private String CLICKER_TABLE_NAME = null;

	// clicker_barcode Table Columns names
	public static final String CLICKER_KEY_ID = "id";
	public static final String CLICKER_KEY_BARCODES = "barcodes";	
	public static final String CLICKER_KEY_TIMESTAMP = "timestamp";
	public static final String CLICKER_NEXTBARCODE = "nextbarcode()";

	public ClickerSQLiteHelper(Context context, String db_id) {

		super(context, CLICKER_DATABASE_BASE_NAME + "_" + db_id, null, DATABASE_VERSION);
        
        // The file name given to the superclass has an underscore but this name and the table name
        // do not: for id 7 the file is clickerdb_7 and the table clickerdb7.
        CLICKER_DATABASE_NAME = CLICKER_DATABASE_BASE_NAME+""+db_id;
        CLICKER_TABLE_NAME = CLICKER_DATABASE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// IF NOT EXISTS lets this run against a database that already holds the table without
		// failing.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+CLICKER_TABLE_NAME+
                              " ( "+CLICKER_KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
									CLICKER_KEY_BARCODES + " TEXT, " +
									CLICKER_KEY_TIMESTAMP + " TEXT" + ")";
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		// An upgrade discards every stored barcode, because the table is dropped and rebuilt
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + CLICKER_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * WE ARE MAKING INDIVIDUAL CRUD OPERATIONS
	 */
	
	/**
	 * Inserting new clicker barcode
	 */
	public void addBarcode(ClickerBarcode clicker_barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

// TODO: check if this clicker_barcode is already stored in the db
//       if it is already stored then do not add it		
		values.put(CLICKER_KEY_BARCODES, clicker_barcode.getBarcode());
		// The timestamp is stored as the string form of whatever getTimestamp returns, matching
		// the TEXT column.
		values.put(CLICKER_KEY_TIMESTAMP, "" + clicker_barcode.getTimestamp());
		db.insert(CLICKER_TABLE_NAME, null, values);
		db.close();
	}

	/**
	 * Inserting multiple new clicker barcodes
	 */
	public boolean addBarcodes(final List<ClickerBarcode> clicker_barcodes) {
		
		// Returns true also when filtering leaves nothing to insert; it is false only when an
		// SQLException ends the batch.
		boolean ret = true;
		
		// Filtering reads the whole table before the transaction begins.
		final List<ClickerBarcode> clicker_barcodes_new = removeDuplicates(clicker_barcodes);
		
		if(clicker_barcodes_new.size() == 0) return ret;
		
		SQLiteDatabase db = getWritableDatabase();
		String sql = "";
		// All inserts share one transaction, so if any insert throws, setTransactionSuccessful is
		// skipped and none of the batch is kept.
		db.beginTransaction();

		try {
			for (ClickerBarcode c : clicker_barcodes_new) {
                sql = "INSERT INTO "+CLICKER_TABLE_NAME+
                      " ("+CLICKER_KEY_BARCODES+","+CLICKER_KEY_TIMESTAMP+")"+
				      " VALUES(?, ?)";
				db.execSQL(sql, new Object[] { c.getBarcode(), "" + c.getTimestamp() });
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			ex.printStackTrace();
			ret = false;
		} finally {
			// endTransaction commits only when the transaction was marked successful and rolls
			// back otherwise; it runs on both paths before the close.
			db.endTransaction();
			db.close();
		}
		
		return ret;
	}
	
	/**
	 * Remove duplicates of new clicker barcodes
	 */
	private List<ClickerBarcode> removeDuplicates(final List<ClickerBarcode> clicker_barcodes) {
		
		// Matched entries are nulled out in this array copy, leaving the caller's list unchanged.
		ClickerBarcode[] clicker_barcodes_tmp = clicker_barcodes.toArray(new ClickerBarcode[0]);
		
		String query = "SELECT "+CLICKER_KEY_ID+", "+CLICKER_KEY_BARCODES+", "+CLICKER_KEY_TIMESTAMP+
					   " FROM "+CLICKER_TABLE_NAME;
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		ClickerBarcode clicker_barcode;
		if (cursor.moveToFirst()) {
			do {
				clicker_barcode = new ClickerBarcode();
				clicker_barcode.setId(cursor.getInt(0));
				clicker_barcode.setBarcode(cursor.getString(1));
				clicker_barcode.setTimestamp(cursor.getString(2));
				// Each stored row cancels at most one equal input, so inputs A, A, B with A stored
				// give back A, B.
				for(int i = 0; i < clicker_barcodes_tmp.length; i++) {
					if(clicker_barcode.equals(clicker_barcodes_tmp[i])) {
						clicker_barcodes_tmp[i] = null;
						break;
					}
				}
			} while (cursor.moveToNext());
		}
		
		List<ClickerBarcode> ret = new ArrayList<ClickerBarcode>();
		// Entries that remain keep their input order.
		for(ClickerBarcode clicker_barcode_tmp: clicker_barcodes_tmp) {
			if(clicker_barcode_tmp != null) ret.add(clicker_barcode_tmp);
		}
		
		return ret;
	}
	
	/**
	 * Deleting all barcodes
	 */
	public boolean deleteAllBarcodes() {
		SQLiteDatabase db = this.getWritableDatabase();
		// delete all rows in a table      
		int res = db.delete(CLICKER_TABLE_NAME, null,null);
		db.close();
		
		// True when at least one row was removed, so an empty table gives false.
		return res != 0;
	}
	
	/**
	 * Deleting single barcode by Db row id
	 */
	public boolean deleteBarcode(int key_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		int res = db.delete(CLICKER_TABLE_NAME, ClickerSQLiteHelper.CLICKER_KEY_ID + " = ?",
				          new String[] { String.valueOf(key_id) });
		db.close();
		
		return res != 0;
	}
	
	/**
	 * Get one barcode from DB
	 */
	public ClickerBarcode getOneBarcode() {
		// The query has no ORDER BY, so the returned row is whichever SQLite yields first; the
		// result is null when the table is empty.
		String query = "SELECT "+CLICKER_KEY_ID+", "+CLICKER_KEY_BARCODES+", "+CLICKER_KEY_TIMESTAMP+
	               " FROM "+CLICKER_TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		ClickerBarcode clicker_barcode = null;
		if (cursor.moveToFirst()) {
			clicker_barcode = new ClickerBarcode();
			clicker_barcode.setId(cursor.getInt(0));
			clicker_barcode.setBarcode(cursor.getString(1));
			clicker_barcode.setTimestamp(cursor.getString(2));
		}
		return clicker_barcode;
	}
}
