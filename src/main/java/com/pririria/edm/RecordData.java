/*
 * Holds the sync record: its row id, the last peid received from the server and when it was saved.
 */
package com.pririria.edm;

class RecordData {
	private int mId;
	private int mPeid;
	private long mUpdateAt;
	
	int getId() {
		return mId;
	}
	int getPeid() {
		return mPeid;
	}
	long getUpdateAt() {
		return mUpdateAt;
	}
	void setId(int id) {
		mId = id;
	}
	void setPeid(int peid) {
		mPeid = peid;
	}
	void setUpdateAt(long updateAt) {
		mUpdateAt = updateAt;
	}
}
