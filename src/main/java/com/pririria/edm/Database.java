package com.pririria.edm;

import static com.pririria.edm.DBHelper.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Database operation class
 * 
 * including functions of:
 * initial ,open, close Database
 * insert, update, delete, query methods for each pre-defined tables
 */
class Database {
	private Context 			mContext;
	private SQLiteDatabase 		mDb;

	/**
	 * Constructor
	 * 
	 * @param context Android context
	 */
	Database(Context context) {
		mContext = context;
	}

	/**
	 * Open SQLiteDatabase
	 */
	void open() {
		if (mDb == null || !mDb.isOpen()) {
			DBHelper helper = new DBHelper(mContext);
			mDb = helper.getWritableDatabase();
		}
	}
	
	/**
	 * Check whether database is opened
	 *
	 * @return boolean Database open status
	 */
	boolean isOpen() {
		// False when open() has not run yet or close() has cleared the handle.
		return (mDb == null) ? false : mDb.isOpen();
	}

	/**
	 * Close SQLiteDatabase
	 */
	void close() {
		mDb.close();
		mDb = null;
	}

	/** 
	 * 
	 * EDM record table operation
	 */

	/**
	 * Get the saved record
	 * 
	 * @return the first record, or null if there is none
	 */
	synchronized RecordData getRecord() {
		// Reads only the first row the query returns; saveRecord keeps the table to one row by
		// updating that row instead of adding another. Any exception is printed and gives null,
		// the same result as an empty table.
		RecordData record = null;
		try {
			Cursor cs = mDb.query(TABLE_RECORD, new String[] { FIELD_ID, FIELD_PEID, FIELD_UPDATE_AT }, null, null, null, null, null);
			cs.moveToFirst();
			if (!cs.isAfterLast()) {
				record = new RecordData();
				record.setId(cs.getInt(cs.getColumnIndex(FIELD_ID)));
				record.setPeid(cs.getInt(cs.getColumnIndex(FIELD_PEID)));
				record.setUpdateAt(cs.getLong(cs.getColumnIndex(FIELD_UPDATE_AT)));
			}
			cs.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return record;
	}
	
	/**
	 * Stores the single record: inserts it when the table is empty, otherwise overwrites the
	 * existing row. Returns false for a null record or when nothing was written.
	 */
	synchronized boolean saveRecord(RecordData record) {
		boolean res = true;
		if(record != null){
			ContentValues initialValues = new ContentValues();
			initialValues.put(FIELD_ID, record.getId());
			initialValues.put(FIELD_PEID, record.getPeid());
			initialValues.put(FIELD_UPDATE_AT, record.getUpdateAt());
			RecordData oldRecord = getRecord();
			if(oldRecord == null){
				// The id is dropped on the first insert so AUTOINCREMENT picks it, and the
				// record's own id is ignored then.
				initialValues.remove(FIELD_ID);
				res = (mDb.insert(TABLE_RECORD, null, initialValues) > 0);
			}
			else{
				// The update also writes record.getId() into the id column, so the stored row
				// takes the caller's id: a stored id 1 and a record id 4 leave one row with id 4.
				int num = mDb.update(TABLE_RECORD, initialValues, String.format("%s=%s", FIELD_ID, oldRecord.getId()), null);
				res = (num > 0);
			}
		}
		else{
			res = false;
		}
		return res;
	}

	/**
	 * Insert an EDM data list
	 * 
	 * @param data EdmData object to be inserted
	 * @return True if success; false if fail
	 */
	synchronized boolean insertEdm(EdmData data) {
		// The EDM id comes from the caller and becomes the primary key; inserting an id that is
		// already stored makes insert return -1, so the result is false.
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_ID, data.getId());
		initialValues.put(FIELD_PEID, data.getPeid());
		initialValues.put(FIELD_TITLE, data.getTitle());
		initialValues.put(FIELD_TYPE, data.getType());
		initialValues.put(FIELD_TEXT_CONTENT, data.getTextContent());
		initialValues.put(FIELD_DOWNLOAD_IMAGE_URL, data.getDownloadImageUrl());
		initialValues.put(FIELD_DOWNLOAD_URL, data.getDownloadUrl());
		initialValues.put(FIELD_CLICK_URL, data.getClickUrl());
		initialValues.put(FIELD_CLICK_TEXT, data.getClickText());
		initialValues.put(FIELD_SHOW_START, data.getShowStart());
		initialValues.put(FIELD_SHOW_STOP, data.getShowStop());
		initialValues.put(FIELD_SHOW_TYPE, data.getShowType());
		initialValues.put(FIELD_SHOW_INTERVAL, data.getShowInterval());
		// A new EDM starts as not shown, with no last-shown time.
		initialValues.put(FIELD_IS_SHOWN, 0);
		initialValues.put(FIELD_LAST_SHOWN, 0);
		return (mDb.insert(TABLE_EDM, null, initialValues) > 0);
	}

	/**
	 * Update an EDM data by given id
	 * 
	 * @param data EdmData object to be updated
	 * @param id EDM id
	 * @return True if success; false if fail
	 */
	synchronized boolean updateEdmById(EdmData data, int id) {
		// Show state is left out, so replacing an EDM's content keeps its is_shown and last_shown.
		// FIELD_ID is written too: with id 5 and data.getId() 7 the row is renumbered to 7.
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_ID, data.getId());
		initialValues.put(FIELD_TITLE, data.getTitle());
		initialValues.put(FIELD_TYPE, data.getType());
		initialValues.put(FIELD_TEXT_CONTENT, data.getTextContent());
		initialValues.put(FIELD_DOWNLOAD_URL, data.getDownloadUrl());
		initialValues.put(FIELD_DOWNLOAD_IMAGE_URL, data.getDownloadImageUrl());
		initialValues.put(FIELD_CLICK_URL, data.getClickUrl());
		initialValues.put(FIELD_CLICK_TEXT, data.getClickText());
		initialValues.put(FIELD_SHOW_START, data.getShowStart());
		initialValues.put(FIELD_SHOW_STOP, data.getShowStop());
		initialValues.put(FIELD_SHOW_TYPE, data.getShowType());
		initialValues.put(FIELD_SHOW_INTERVAL, data.getShowInterval());
		return (mDb.update(TABLE_EDM, initialValues, String.format("%s=%s", FIELD_ID, id), null) > 0);
	}
	
	/**
	 * Update the shown state of an EDM by given id
	 * 
	 * @param id EDM id
	 * @param isShown shown flag
	 * @param lastShow time of the last show
	 * @return True if success; false if fail
	 */
	synchronized boolean updateEdmShowTypeById(int id, int isShown, long lastShow) {
		boolean res = true;
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_IS_SHOWN, isShown);
		initialValues.put(FIELD_LAST_SHOWN, lastShow);
		// Returns false without writing when open() has not run or close() has cleared the handle.
		if (mDb != null) {
			int num = mDb.update(TABLE_EDM, initialValues, String.format("%s=%s", FIELD_ID, id), null);
			res = (num > 0);
		}
		else{
			res = false;
		}
		return res;
	}
	
	/**
	 * Deletes from table the rows matching sql, a where clause without the WHERE keyword; true
	 * only if at least one row was removed.
	 */
	synchronized boolean updateEdmBySql(String table, String sql) {
		
		return (mDb.delete(table, sql, null) > 0);
	}

	/**
	 * Delete an EDM by given id
	 * 
	 * @param id EDM id
	 * @return True if success; false if fail
	 */
	public synchronized boolean deleteEdmById(int id) {
		return (mDb.delete(TABLE_EDM, String.format("%s=%s", FIELD_ID, id), null) > 0);
	}

	/**
	 * Delete all records
	 * 
	 * @return True if success; false if fail
	 */
	public synchronized boolean deleteRecord() {
		// The clause "1" matches every row; true only if at least one row was removed.
		return (mDb.delete(TABLE_RECORD, "1", null) > 0);
	}

	/** 
	 * Delete the EDM information of given sql statement
	 * 
	 * @return True if success; false if fail
	 */
	synchronized boolean deleteEdmBySql(String sql) {
		// sql is a where clause without the WHERE keyword; a null clause removes every EDM row.
		return (mDb.delete(TABLE_EDM, sql, null) > 0);
	}

	/**
	 * Check whether an edm id exists in the EDM table
	 * 
	 * @param id EDM id
	 * @return True if exists; false otherwise
	 */
	synchronized boolean hasEdmId(int id) {
		int size = 0;
		try {
			// A query error is printed and reported as false.
			Cursor cs = mDb.query(TABLE_EDM, new String[] { FIELD_ID }, String.format("%s=%s", FIELD_ID, id), null, null, null, FIELD_ID + " DESC");
			size = cs.getCount();
			cs.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return (size > 0) ? true : false;
	}
	
	/**
	 * Get the EDM data of given id
	 * 
	 * @param id EDM id
	 * @return EDM data, empty if not found
	 */
	synchronized EdmData getEdmById(int id) {
		// When no row matches, the returned object keeps its defaults, so its id is 0 and its
		// strings are null. The id is the primary key, so the loop runs at most once.
		EdmData edm = new EdmData();
		try {
			Cursor cs = mDb.query(TABLE_EDM, 
					new String[] {
						FIELD_ID, 
						FIELD_TITLE,
						FIELD_PEID, 
						FIELD_TYPE, 
						FIELD_TEXT_CONTENT,
						FIELD_DOWNLOAD_URL,
						FIELD_DOWNLOAD_IMAGE_URL,
						FIELD_CLICK_URL,
						FIELD_CLICK_TEXT, 
						FIELD_SHOW_START, 
						FIELD_SHOW_STOP,
						FIELD_SHOW_TYPE, 
						FIELD_SHOW_INTERVAL, 
						FIELD_IS_SHOWN, 
						FIELD_LAST_SHOWN 
					}, String.format("%s=%s", FIELD_ID, id), null, null, null, FIELD_ID + " DESC");
			cs.moveToFirst();
			while (!cs.isAfterLast()) {
				edm.setId(cs.getInt(cs.getColumnIndex(FIELD_ID)));
				edm.setPeid(cs.getInt(cs.getColumnIndex(FIELD_PEID)));
				edm.setTitle(cs.getString(cs.getColumnIndex(FIELD_TITLE)));
				edm.setType(cs.getInt(cs.getColumnIndex(FIELD_TYPE)));
	    		edm.setTextContent(cs.getString(cs.getColumnIndex(FIELD_TEXT_CONTENT)));
	    		edm.setDownloadUrl(cs.getString(cs.getColumnIndex(FIELD_DOWNLOAD_URL)));
	    		edm.setDownloadImageUrl(cs.getString(cs.getColumnIndex(FIELD_DOWNLOAD_IMAGE_URL)));
	    		edm.setClickUrl(cs.getString(cs.getColumnIndex(FIELD_CLICK_URL)));
	    		edm.setClickText(cs.getString(cs.getColumnIndex(FIELD_CLICK_TEXT)));
	    		edm.setShowStart(cs.getLong(cs.getColumnIndex(FIELD_SHOW_START)));
	    		edm.setShowStop(cs.getLong(cs.getColumnIndex(FIELD_SHOW_STOP)));
	    		edm.setShowType(cs.getInt(cs.getColumnIndex(FIELD_SHOW_TYPE)));
	    		edm.setShowInterval(cs.getLong(cs.getColumnIndex(FIELD_SHOW_INTERVAL)));
	    		int isShown = cs.getInt(cs.getColumnIndex(FIELD_IS_SHOWN));
	    		// Negative stored values read back as 0, e.g. -1 becomes 0 and 3 stays 3;
	    		// last_shown below is treated the same way.
	    		isShown = (isShown > 0) ? isShown : 0;
	    		edm.setIsShown(isShown);
	    		long lastShow = cs.getLong(cs.getColumnIndex(FIELD_LAST_SHOWN));
	    		lastShow = (0 < lastShow) ? lastShow : 0;
	    		edm.setLastShow(lastShow);
					
	    		cs.moveToNext();
			}
			cs.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return edm;
	}
	
	/** 
	 * Get the EDM information of given sql statement
	 * 
	 * @return EDM info array list
	 */
	synchronized ArrayList<EdmData> getEdmBySql(String sql) {
		ArrayList<EdmData> edms = new ArrayList<EdmData>();
		try {
			// Rows come back with the highest id first. On a query error the rows read so far are
			// returned and the rest are dropped.
			Cursor cs = mDb.query(TABLE_EDM, 
					new String[]{
						FIELD_ID, 
						FIELD_TITLE,
						FIELD_PEID, 
						FIELD_TYPE, 
						FIELD_TEXT_CONTENT,
						FIELD_DOWNLOAD_URL,
						FIELD_DOWNLOAD_IMAGE_URL,
						FIELD_CLICK_URL,
						FIELD_CLICK_TEXT, 
						FIELD_SHOW_START, 
						FIELD_SHOW_STOP,
						FIELD_SHOW_TYPE, 
						FIELD_SHOW_INTERVAL, 
						FIELD_IS_SHOWN, 
						FIELD_LAST_SHOWN 
					}, sql, null, null, null, FIELD_ID + " DESC");
			cs.moveToFirst();
			while (!cs.isAfterLast()) { 
				EdmData edm = new EdmData();
				edm.setId(cs.getInt(cs.getColumnIndex(FIELD_ID)));
				edm.setPeid(cs.getInt(cs.getColumnIndex(FIELD_PEID)));
				edm.setTitle(cs.getString(cs.getColumnIndex(FIELD_TITLE)));
				edm.setType(cs.getInt(cs.getColumnIndex(FIELD_TYPE)));
	    		edm.setTextContent(cs.getString(cs.getColumnIndex(FIELD_TEXT_CONTENT)));
	    		edm.setDownloadUrl(cs.getString(cs.getColumnIndex(FIELD_DOWNLOAD_URL)));
	    		edm.setDownloadImageUrl(cs.getString(cs.getColumnIndex(FIELD_DOWNLOAD_IMAGE_URL)));
	    		edm.setClickUrl(cs.getString(cs.getColumnIndex(FIELD_CLICK_URL)));
	    		edm.setClickText(cs.getString(cs.getColumnIndex(FIELD_CLICK_TEXT)));
	    		edm.setShowStart(cs.getLong(cs.getColumnIndex(FIELD_SHOW_START)));
	    		edm.setShowStop(cs.getLong(cs.getColumnIndex(FIELD_SHOW_STOP)));
	    		edm.setShowType(cs.getInt(cs.getColumnIndex(FIELD_SHOW_TYPE)));
	    		edm.setShowInterval(cs.getLong(cs.getColumnIndex(FIELD_SHOW_INTERVAL)));
	    		int isShown = cs.getInt(cs.getColumnIndex(FIELD_IS_SHOWN));
	    		isShown = (isShown > 0) ? isShown : 0;
	    		edm.setIsShown(isShown);
	    		long lastShow = cs.getLong(cs.getColumnIndex(FIELD_LAST_SHOWN));
	    		lastShow = (0 < lastShow) ? lastShow : 0;
	    		edm.setLastShow(lastShow);
					
	    		cs.moveToNext();
	    		edms.add(edm);
			}
			cs.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return edms;
	}
}
