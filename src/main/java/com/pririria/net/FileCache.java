/*
 * Stores and retrieves cache entries as files in one directory on external storage, using each key
 * as the file name. The singleton keeps a single current directory in cacheDir, and only
 * ensureDirectory sets it. Every read, write, exists and delete call resolves its key against that
 * field, so ensureDirectory must run first. The maintenance methods removeExpired, clearCache and
 * removeFile each check that storage is mounted, point cacheDir at cachePath plus "/cache", then
 * act on the files there.
 */
package com.pririria.net;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 提供快取檔案存取操作
 */
class FileCache {
	/**
	 * Created on the first getInstance call and shared afterwards, so a cacheDir chosen through
	 * one caller is the one every other caller uses.
	 */
	private static FileCache instance;
	private File cacheDir;

	//CACHE所有檔案目錄
	static String cachePath = "/Android/data/com.example.app.minecard/";

	private FileCache() {
	}

	public static FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}
	
	public static String trimTrailingSlash(String string){
        // Drops one trailing slash unless the only slash is at index 0: "/a/b/" becomes "/a/b"
        // while "/" stays "/", so appending "/cache" gives no double slash.
        int spIdx = string.lastIndexOf("/");
        if (spIdx != 0 && spIdx == string.length() - 1) {
            string = string.substring(0, spIdx);
        }
        return string;
	}
	
	public static void setPackagePath(Context context){
		cachePath = String.format("/Android/data/%s/", context.getPackageName());
	}

	/**
	 * 移除過期或空的cache資料
	 * @param createExpiredTime
	 */
	public void removeExpired(long createExpiredTime) {
		if (isStorageMounted()) {
			// Points cacheDir at the cache folder, creating it if absent; nothing is removed when
			// it cannot be made.
			if (ensureDirectory(FileCache.trimTrailingSlash(cachePath)+"/cache")) {
				long now = new Date().getTime();

				File files[] = listCacheFiles();
				for (File f : files) {

					long modTime = f.lastModified();
					long size = f.length();
					// Deletes by last-modified age in milliseconds or zero length: with 3600000, a
					// file written two hours ago goes, and so does an empty file written just now.
					if ((now - modTime) > createExpiredTime || size <= 0)
						f.delete();
				}
			}
		}
	}

	/**
	 * 將Url內容資料存至sd card上指定目錄
	 * 
	 * @return boolean 回傳值，檔案是否存至sd card上
	 */
	public boolean saveString(String cacheKey, String data) {
		boolean fileSaved = false;
		FileOutputStream fos;
		try {
			// An existing entry under the same key is overwritten; any I/O exception is printed
			// and reported as false.
			fos = new FileOutputStream(new File(cacheDir, cacheKey));
			// Encodes with the platform default charset, which is the charset readString decodes
			// with.
			fos.write(data.getBytes());
			fos.flush();
			fos.close();
			fileSaved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileSaved;
	}
	
	/**
     * 將Url內容資料存至sd card上指定目錄
     * 
     * @return boolean 回傳值，檔案是否存至sd card上
     */
    public boolean saveBytes(String cacheKey, byte[] data) {
        boolean fileSaved = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(cacheDir, cacheKey));
            fos.write(data);
            fos.flush();
            fos.close();
            fileSaved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileSaved;
    }

	/**
	 * check sd card
	 * 
	 * @return boolean 回傳值 : sd card 是否存在
	 */
	public boolean isStorageMounted() {
        
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 刪除快取檔案
	 * 
	 * @return boolean 回傳值，檔案是否刪除成功
	 */
	public boolean deleteFile(String cacheKey) {
		boolean isDeleted = false;
		try {
			File deleteFile = new File(cacheDir, cacheKey);
			isDeleted = deleteFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDeleted;
	}

	/**
	 * 確認快取的檔案是否存在
	 * 
	 * @return boolean 回傳值，是否存在
	 */
	public boolean fileExists(String cacheKey) {
		boolean isExist = false;
		try {
			File existsFile = new File(cacheDir, cacheKey);
			isExist = existsFile.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isExist;
	}

	/**
	 * 開啟快取目錄，沒有視為新建
	 * 
	 * @return boolean 回傳值，目錄是否存在
	 */
	public boolean ensureDirectory(String path) {
		boolean isRead = false;
		try {
			// cacheDir is reassigned before the existence check, so later key lookups use this
			// path; the result says whether the directory exists, either already or after mkdirs.
			cacheDir = new File(Environment.getExternalStorageDirectory() + path);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
				isRead = cacheDir.exists();
			} else
				isRead = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRead;
	}

	/**
	 * 取得快取下所有檔案清單
	 * @return File[] File物件陣列，快取目錄下所有檔案
	 */
	public File[] listCacheFiles() {
		return cacheDir.listFiles();
	}

	/**
	 * 清除全部快取目錄
	 * 
	 * @return void
	 */
	public void clearCache() {
		if (isStorageMounted()) {
			if (ensureDirectory(FileCache.trimTrailingSlash(cachePath)+"/cache")) {
				File files[] = listCacheFiles();
				for (File f : files)
					f.delete();
			}
		}
	}

	public String readString(String cacheKey) {
		// Returns "" rather than throwing when the file is missing or unreadable; HxRequest.run
		// treats blank text as a cache miss.
		String responseStr = "";
		FileInputStream fis;
		try {
			fis = new FileInputStream(new File(cacheDir, cacheKey));
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();// ByteArray

			int n;
			while ((n = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}

			fis.close();
			bos.close();
			responseStr = new String(bos.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseStr;
	}
	
	public byte[] readBytes(String cacheKey) {
        FileInputStream fis;
        // Stays null when the file is missing or reading fails, which run takes as a miss; an
        // empty file yields a zero-length array instead.
        byte[] byResponse = null;
        try {
            fis = new FileInputStream(new File(cacheDir, cacheKey));
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();// ByteArray

            int n;
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }

            fis.close();
            bos.close();
            byResponse = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byResponse;
    }

	public void removeFile(String cacheKey) {
	    if (isStorageMounted()) {
	        if (ensureDirectory(FileCache.trimTrailingSlash(cachePath)+"/cache")) {
	            if(fileExists(cacheKey)){
	                deleteFile(cacheKey);
	            }
	        }
	    }
		
	}
}
