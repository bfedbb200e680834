/*
 * Holds one row of the edm table as a plain mutable object. Database fills it from a cursor
 * through the chained setters in getEdmById and getEdmBySql, and copies its getters into
 * ContentValues in insertEdm and updateEdmById. Nothing here checks or defaults a value, so unset
 * numbers stay 0 and strings stay null.
 */
package com.pririria.edm;

/**
 * EDM data class: a structure of EDM variables
 */
public class EdmData {
	/**
	 * mType is meant to hold DBHelper's TYPE_IMAGE, TYPE_WEB or TYPE_TEXT, and mShowType
	 * SHOW_TYPE_FIRST or SHOW_TYPE_INTERVAL, but any int is accepted.
	 */
	private int 	  	mId,
						mPeid,
						mType,
						mShowType,
						mIsShown;
	
	private String  	mTitle,
						mTextContent,
						mDownloadUrl,
						mDownloadImageUrl,
						mClickUrl,
						mClickText;
	
	private long 		mShowStart,
						mShowStop,
						mShowInterval,
						mLastShow;

	public int getId(){
		return mId;
	}
	
	/**
	 * updateEdmById does not write peid, so only insertEdm stores this value.
	 */
	public int getPeid(){
		return mPeid;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public int getType(){
		return mType;
	}
	
	public String getTextContent(){
		return mTextContent;
	}
	
	public String getDownloadUrl(){
		return mDownloadUrl;
	}
	
	public String getDownloadImageUrl(){
		return mDownloadImageUrl;
	}
	
	public String getClickUrl(){
		return mClickUrl;
	}
	
	public String getClickText(){
		return mClickText;
	}
	
	public long getShowStart(){
		return mShowStart;
	}
	
	public long getShowStop(){
		return mShowStop;
	}
	
	public int getShowType(){
		return mShowType;
	}
	
	public long getShowInterval(){
		return mShowInterval;
	}
	
	/**
	 * insertEdm ignores this and getLastShow, writing 0 for both. Only updateEdmShowTypeById
	 * changes them, and reads turn negative values into 0.
	 */
	public int getIsShown(){
		return mIsShown;
	}
	
	public long getLastShow(){
		return mLastShow;
	}
	/**
	 * Each setter returns this so calls can chain, e.g. new EdmData().setId(5).setType(TYPE_TEXT).
	 */
	public EdmData setId(int id){
		mId = id;
		return this;
	}
	
	public EdmData setPeid(int peid){
		mPeid = peid;
		return this;
	}
	
	public EdmData setTitle(String title){
		mTitle = title;
		return this;
	}
	
	public EdmData setType(int type){
		mType = type;
		return this;
	}
	
	public EdmData setTextContent(String content){
		mTextContent = content;
		return this;
	}
	
	public EdmData setDownloadImageUrl(String url){
		mDownloadImageUrl = url;
		return this;
	}
	
	public EdmData setDownloadUrl(String url){
		mDownloadUrl = url;
		return this;
	}
	
	public EdmData setClickUrl(String url){
		mClickUrl = url;
		return this;
	}
	
	public EdmData setClickText(String text){
		mClickText = text;
		return this;
	}
	
	public EdmData setShowStart(long start){
		mShowStart = start;
		return this;
	}
	
	public EdmData setShowStop(long stop){
		mShowStop = stop;
		return this;
	}
	
	public EdmData setShowType(int type){
		mShowType = type;
		return this;
	}
	
	public EdmData setShowInterval(long interval){
		mShowInterval = interval;
		return this;
	}
	
	public EdmData setIsShown(int isShown){
		mIsShown = isShown;
		return this;
	}
	
	public EdmData setLastShow(long lastShow){
		mLastShow = lastShow;
		return this;
	}
}
