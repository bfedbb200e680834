package com.pririria.edm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * the helper class of pririria database
 * including related table definition
 * and DBHelper override methods
 */
class DBHelper extends SQLiteOpenHelper{
	// variable of database name and version
	static final String DATABASE_NAME = "PriririaEdm.db";
	/**
	 * onCreate runs only when the database file does not exist yet, so a schema change made in
	 * onCreate reaches installed copies only if this number is raised and onUpgrade handles the
	 * step.
	 */
	static final int 	DATABASE_VERSION = 1;

	/**
	 * Table "record"
	 */
	public static final String TABLE_RECORD 	= "record";
    /**
     * FIELD_ID and FIELD_PEID name columns in both the record and edm tables, so renaming one
     * changes both schemas and every lookup by name in Database.
     */
    public static final String FIELD_ID 		= "id", //Integer
    FIELD_PEID 					= "peid", //Integer
    FIELD_UPDATE_AT 			= "update_at"; //Long
    
    /**
     * Table "edm"
     * Collections of EDM data  
     */
    public static final String TABLE_EDM 		= "edm";
    public static final String FIELD_TITLE 				= "title", //Text
    	FIELD_TYPE 					= "type", //Integer, 1: image, 2: web page, 3: text
    	FIELD_TEXT_CONTENT 			= "text_content", //text content to be shown
    	FIELD_DOWNLOAD_IMAGE_URL 	= "download_image_url", //URL to download an image
    	FIELD_DOWNLOAD_URL 			= "download_url", //URL to download a web page
    	FIELD_CLICK_URL 			= "click_url", //URL to redirect when EDM is clicked
    	FIELD_CLICK_TEXT 			= "click_text", //the text of the button to show
    	FIELD_SHOW_START 			= "show_start", //Long
    	FIELD_SHOW_STOP 			= "show_stop", //Long
    	FIELD_SHOW_TYPE 			= "show_type", //Integer, 1: first show, 2: show every interval
    	FIELD_SHOW_INTERVAL 		= "show_interval", //Long, show interval
    	FIELD_IS_SHOWN 				= "is_shown", //Integer
    	FIELD_LAST_SHOWN 			= "last_shown"; //Long
    
    /** 
     * EDM type
     * For field FIELD_TYPE of table TABLE_EDM
     */
    public static final int TYPE_IMAGE = 1;
    /**
     * These values are stored as they are in the type column; the schema does not check the range,
     * so any int written there reads back unchanged.
     */
    public static final int TYPE_WEB = 2;
    public static final int TYPE_TEXT = 3;
    
    /** 
     * EDM show type
     * For field FIELD_SHOW_TYPE of table TABLE_EDM
     */
    public static final int SHOW_TYPE_FIRST = 1;
    public static final int SHOW_TYPE_INTERVAL = 2;

	/**
	* Constructor
	*
	* @param context Android context
	*/
	DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("Marlow", "minecard database created!!");
		StringBuffer sqlRecord = new StringBuffer();
	    // The record table lets SQLite assign ids, while the edm table below uses a plain INTEGER
	    // PRIMARY KEY because insertEdm writes the id it is given.
	    sqlRecord.append("CREATE TABLE ")
	    	.append(TABLE_RECORD)
	    	.append(" ( ")
	    	.append(FIELD_ID)
	    	.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
	    	.append(FIELD_PEID)
	    	.append(" INTEGER, ")
	    	.append(FIELD_UPDATE_AT)
	    	.append(" INTEGER ")
	    	.append(" );");
	    
	    StringBuffer sqlEdm = new StringBuffer();
	    sqlEdm.append("CREATE TABLE ")
	    	.append(TABLE_EDM)
	    	.append("( ")
	    	.append(FIELD_ID)
	    	.append(" INTEGER PRIMARY KEY, ")
	    	.append(FIELD_PEID)
	    	.append(" INTEGER, ")
	    	.append(FIELD_TITLE)
	    	.append(" TEXT, ")
	    	.append(FIELD_TYPE)
	    	.append(" INTEGER, ")
	    	.append(FIELD_TEXT_CONTENT)
	    	.append(" TEXT, ")
	    	.append(FIELD_DOWNLOAD_URL)
	    	.append(" TEXT, ")
	    	.append(FIELD_DOWNLOAD_IMAGE_URL)
	    	.append(" TEXT, ")
	    	.append(FIELD_CLICK_URL)
	    	.append(" TEXT, ")
	    	.append(FIELD_CLICK_TEXT)
	    	.append(" TEXT, ")
	    	.append(FIELD_SHOW_START)
	    	.append(" INTEGER, ")
	    	.append(FIELD_SHOW_STOP)
	    	.append(" INTEGER, ")
	    	.append(FIELD_SHOW_TYPE)
	    	.append(" INTEGER, ")
	    	.append(FIELD_SHOW_INTERVAL)
	    	.append(" INTEGER, ")
	    	.append(FIELD_IS_SHOWN)
	    	.append(" INTEGER, ")
	    	.append(FIELD_LAST_SHOWN)
	    	.append(" INTEGER ")
	    	.append(");");

	    db.execSQL(sqlRecord.toString());
	    db.execSQL(sqlEdm.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
