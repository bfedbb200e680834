package com.pririria.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite store of events. uploaded is 0 until an upload pass marks the event with its time.
 * Callers hold tracker.lock around open ... close.
 */
class EventStore {

	private final Context context;
	private SQLiteDatabase db;

	EventStore(Context context) {
		this.context = context;
	}

	void open() {
		db = new Helper(context).getWritableDatabase();
	}

	void close() {
		db.close();
		db = null;
	}

	void add(EventRecord er) {
		ContentValues values = new ContentValues();
		values.put("name", er.name);
		values.put("type", er.type);
		values.put("page", er.page);
		values.put("label", er.label);
		values.put("start", er.start);
		values.put("end", er.end);
		values.put("uploaded", 0);
		er.id = db.insert("events", null, values);
	}

	/**
	 * Events not yet uploaded, oldest first, at most limit.
	 */
	ArrayList<EventRecord> getEvents(int limit) {
		ArrayList<EventRecord> list = new ArrayList<EventRecord>();
		Cursor cs = db.rawQuery("SELECT _id, name, type, page, label, start, end FROM events WHERE uploaded = 0 ORDER BY _id LIMIT ?",
				new String[] { String.valueOf(limit) });
		while (cs.moveToNext()) {
			EventRecord er = new EventRecord(cs.getString(1), cs.getString(2), cs.getString(3), cs.getString(4),
					cs.getLong(5), cs.getLong(6));
			er.id = cs.getLong(0);
			list.add(er);
		}
		cs.close();
		return list;
	}

	void markUploaded(long lastId, long now) {
		db.execSQL("UPDATE events SET uploaded = ? WHERE uploaded = 0 AND _id <= ?", new Object[] { now, lastId });
	}

	/**
	 * Makes the events marked at now not uploaded again, so the next upload sends them.
	 */
	void unmarkUploaded(long now) {
		db.execSQL("UPDATE events SET uploaded = 0 WHERE uploaded = ?", new Object[] { now });
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "HxAnalytics.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, page TEXT, label TEXT, start INTEGER, end INTEGER, uploaded INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
