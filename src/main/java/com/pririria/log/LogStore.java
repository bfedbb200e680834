package com.pririria.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite store of log records. sent is 0 until an upload pass marks the record with its time.
 * Callers hold lock around open ... close.
 */
class LogStore {

	static final Object lock = new Object();

	private final Context context;
	private SQLiteDatabase db;

	LogStore(Context context) {
		this.context = context;
	}

	void open() {
		db = new Helper(context).getWritableDatabase();
	}

	void close() {
		db.close();
		db = null;
	}

	void add(LogRecord record) {
		ContentValues values = new ContentValues();
		values.put("time", record.time);
		values.put("tag", record.tag);
		values.put("msg", record.message);
		values.put("sent", 0);
		record.id = db.insert("log", null, values);
	}

	/**
	 * Unsent records, oldest first, at most limit.
	 */
	ArrayList<LogRecord> readRecords(int limit) {
		ArrayList<LogRecord> list = new ArrayList<LogRecord>();
		Cursor cs = db.rawQuery("SELECT _id, time, tag, msg FROM log WHERE sent = 0 ORDER BY _id LIMIT ?",
				new String[] { String.valueOf(limit) });
		while (cs.moveToNext()) {
			LogRecord record = new LogRecord(cs.getLong(1), cs.getString(2), cs.getString(3));
			record.id = cs.getLong(0);
			list.add(record);
		}
		cs.close();
		return list;
	}

	void markSent(long lastId, long now) {
		db.execSQL("UPDATE log SET sent = ? WHERE sent = 0 AND _id <= ?", new Object[] { now, lastId });
	}

	/**
	 * Makes the records marked at now unsent again, so the next upload sends them.
	 */
	void unmarkSent(long now) {
		db.execSQL("UPDATE log SET sent = 0 WHERE sent = ?", new Object[] { now });
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "HxRemoteLog.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, tag TEXT, msg TEXT, sent INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
