/*
 * Coordinates EDM display for an Activity: init opens the database and schedules a background
 * sync. The sync first queues stored EDMs that are due for display, then fetches the server's list
 * and replaces the stored rows. Queued items reach the UI through a Handler that calls
 * checkHasEdm, which gives the head item to the listener; the caller then passes that item to
 * showEdm, which records it and opens the dialog for its type. A single-thread scheduler runs both
 * the sync and the image downloads, and destory closes the database, the dialog and the scheduler.
 */
package com.pririria.edm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.pririria.net.HxRequest;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PriririaEdmClient {
	private Database mDatabase;
	private PriririaEdmListener mPriririaEdmListener;
	/**
	 * Set while a sync is queued or running so that init schedules no second one; SyncServerEdm
	 * clears it at the end of run.
	 */
	private AtomicBoolean mLockSyncServerEdm = new AtomicBoolean(false);
	private AtomicBoolean mLockShowEdm = new AtomicBoolean(false);
	/**
	 * Bound to the Looper of the thread that constructs the client; worker threads post listener
	 * and dialog calls here.
	 */
	private Handler mHandler = new Handler();
	private EdmDialog mEdmDialog = new EdmDialog();
	private Activity mActivity;
	private boolean mIsDestorty = false;
	private ScheduledExecutorService mScheduler;
	/**
	 * EDMs due for display, filled by the sync worker; checkHasEdm reports the head and showEdm
	 * removes it.
	 */
	private ArrayList<EdmData> mNeedShowEdmData = new ArrayList<EdmData>();
	private int mSyncServerEdmErrCount = 0;
	/**
	 * True from checkHasEdm reporting the head until showEdm consumes it, so showEdm only dequeues
	 * an item that went through checkHasEdm.
	 */
	private boolean mHasEdm = false;
	
	public void init(Activity activity, PriririaEdmListener edmListener){
		// Repeated calls do nothing while the database is open; once destory closes it, init runs
		// again with the new activity and listener.
		if(mDatabase == null || !mDatabase.isOpen()){
			mActivity = activity;
			mPriririaEdmListener = edmListener;
			
			mDatabase = new Database(mActivity);
			mDatabase.open();
			mScheduler = Executors.newScheduledThreadPool(1);
			HxRequest.initCacheSpace(mActivity);
			HxRequest.removeCacheOverTimeout(964130816L);
			if(mLockSyncServerEdm.compareAndSet(false, true)){
				mScheduler.schedule(new SyncServerEdm(), 0, TimeUnit.SECONDS);	
			}
		}
	}
	
	public void checkHasEdm(){
		if(mNeedShowEdmData.size() > 0 && mPriririaEdmListener != null){
			mHasEdm = true;
			EdmData edmData = mNeedShowEdmData.get(0);
			mPriririaEdmListener.hasEdm(edmData);
		}
	}
	
	public void showEdm(EdmData edmData){
		if(mPriririaEdmListener == null || edmData == null || mIsDestorty) return;
		
		// update database
		if(mHasEdm){
			// Stores the display with the current time before dropping the queue head.
			mDatabase.updateEdmShowTypeById(edmData.getId(), 1, System.currentTimeMillis());
			mNeedShowEdmData.remove(0);
			mHasEdm = false;
		}
		
		// Image EDMs must be downloaded first, so they go to the worker; web and text dialogs open
		// at once, and any other type shows nothing.
		switch(edmData.getType()){
			case DBHelper.TYPE_IMAGE:
				mScheduler.schedule(new ImageLoadAndShow(edmData), 0, TimeUnit.SECONDS);				
				break;
			case DBHelper.TYPE_WEB:
				mEdmDialog.showWebDialog(mActivity, edmData.getDownloadUrl(), mPriririaEdmListener, edmData, this);			
				break;
			case DBHelper.TYPE_TEXT:
				mEdmDialog.showTextDialog(mActivity, edmData.getTextContent(), mPriririaEdmListener, edmData, this);
				break;
		}
	}
	
	private void deteleExpiredEdm(){
			long nowTimeMillis = System.currentTimeMillis();
			// Rows whose stop time is at or before now are removed, e.g. show_stop 1000 with now
			// 1000 is deleted.
			String whereClause = "show_stop<="+nowTimeMillis;
			mDatabase.deleteEdmBySql(whereClause);
	}
	
	private ArrayList<EdmData> getEdms(){
		long nowTimeMillis = System.currentTimeMillis();
		// Keeps rows strictly inside their show window that are either show_type 1 not yet shown,
		// or show_type 2 whose last_shown plus show_interval has passed; e.g. last_shown 10000 and
		// interval 5000 qualify from now 15000.
		String whereClause1 = "(show_start < "+nowTimeMillis+" and "+nowTimeMillis+" < show_stop) and ("
		+ "(show_type=1 and is_shown=0)"
		+" or "+"(show_type=2 and "+"(last_shown+show_interval-"+nowTimeMillis+")<=0"+")"
		+")";
		return mDatabase.getEdmBySql(whereClause1);
	}
	
	public void destory() {
		// Makes later showEdm calls return early.
		mIsDestorty = true;
		if (mDatabase != null) {
			mDatabase.close();
		}
		if (mEdmDialog != null) {
			mEdmDialog.destory();
		}
		if (mScheduler != null && !mScheduler.isShutdown()) {
			mScheduler.shutdownNow();
		}
	}
	
	class SyncServerEdm implements Runnable{
		public void run() {
			mNeedShowEdmData.clear();
			
			if(mNeedShowEdmData.size() <= 0){
				deteleExpiredEdm();		
				ArrayList<EdmData> edmDatas = getEdms();
				if(edmDatas != null && mLockShowEdm.compareAndSet(false, true)){
					int size = edmDatas.size();
					for(int i=0;i<size;i++){
						mNeedShowEdmData.add(edmDatas.get(i));
					}
					// checkHasEdm then reads the queue and listener on the Handler's thread.
					mHandler.post(new Runnable() {
						public void run() {
							checkHasEdm();
						}
					});
					mLockShowEdm.set(false);
				}
			}

			// The stored peid goes to the server, or 0 when no record exists yet.
			RecordData recordData = mDatabase.getRecord();
			int peid = 0;
			if(recordData != null){
				peid = recordData.getPeid();
			} 
			
			ServerRequestEdmData edmData = ServerRequest.getEdm(mActivity.getPackageName(),peid);
			// ret 1 means new content: all stored EDMs are deleted and replaced, each stamped with
			// the reply's peid, and the record keeps its old id so it is updated in place; ret 0
			// only reports success.
			if(edmData.getErr()==ServerRequest.REQUEST_OK&&edmData.getRet()==1){
				ArrayList<EdmData> edms = edmData.getEdm();
				int size = edms.size();
				
				RecordData newRecordData = new RecordData();
				newRecordData.setPeid(edmData.getPeid());
				newRecordData.setUpdateAt(System.currentTimeMillis());
				
				mDatabase.deleteEdmBySql(null);
				
				int newPeid = edmData.getPeid();
				for(int i=0;i<size;i++){
					EdmData e = edms.get(i);
					e.setPeid(newPeid);
					mDatabase.insertEdm(e);
				}
				
				if(recordData!=null){
					newRecordData.setId(recordData.getId());
				}
				mDatabase.saveRecord(newRecordData);
				if(mPriririaEdmListener!=null){
					mHandler.post(new Runnable() {					
						public void run() {
							mPriririaEdmListener.onEdmSuccess();
						}
					});
				}
			}else if(edmData.getErr()==ServerRequest.REQUEST_OK&&edmData.getRet()==0){
				if(mPriririaEdmListener!=null){
					mHandler.post(new Runnable() {					
						public void run() {
							mPriririaEdmListener.onEdmSuccess();
						}
					});
				}
			}else{
				// Package-name errors wipe the stored EDMs and record; other errors retry every 3
				// seconds for up to 10 tries and then report an error.
				if(edmData.getErr()==ServerRequest.REQUEST_ERR_PACKAGE_NAME_DOES_NOT_EXSIT||
						edmData.getErr()==ServerRequest.REQUEST_ERR_MORE_PACKAGE_NAME){
					mDatabase.deleteEdmBySql(null);
					mDatabase.deleteRecord();
					if(mPriririaEdmListener!=null){
						mHandler.post(new Runnable() {					
							public void run() {
								mPriririaEdmListener.onEdmError();
							}
						});
					}
				}else{
					if(mSyncServerEdmErrCount<10){
						mSyncServerEdmErrCount++;
						mScheduler.schedule(this, 3000, TimeUnit.MILLISECONDS);	
					}else{
						if(mPriririaEdmListener!=null){
							mHandler.post(new Runnable() {					
								public void run() {
									mPriririaEdmListener.onEdmError();
								}
							});
						}
					}
				}
				
			}
			mLockSyncServerEdm.set(false);
		}
	}
	private class ImageLoadAndShow implements Runnable{
		private EdmData mEdmData;
		private Bitmap mBitmap;
		public ImageLoadAndShow(EdmData edmData){
			mEdmData = edmData;
		}
		
		public void run() {
			if(mEdmData!=null){ // 此EDM為圖片EDM，需先下載圖面
				// The download runs on the scheduler thread, and the dialog is then opened on the
				// Handler's thread with whatever bitmap came back.
				mBitmap = EdmDialog.getBitmapFromUrl(mEdmData.getDownloadImageUrl());
				mHandler.post(new Runnable() {					
					public void run() {
						mEdmDialog.showImageDialog(mActivity,mBitmap,mPriririaEdmListener,mEdmData,PriririaEdmClient.this);
					}
				});
			}
		}
	}
}
