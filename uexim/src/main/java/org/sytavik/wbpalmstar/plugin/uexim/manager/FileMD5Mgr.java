/*
 * Stores and looks up file records by MD5, cache path or file key through a single FileMD5Dao,
 * behind a process-wide singleton. initialize must run once with a Context before getInstance,
 * which otherwise throws IllegalStateException, and later initialize calls are ignored. Every
 * instance method is synchronized, so DAO reads and writes are serialized on the instance. The
 * write methods turn the DAO's row id or affected count into a boolean.
 */
package org.sytavik.wbpalmstar.plugin.uexim.manager;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileMD5Bean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.FileMD5Dao;

public class FileMD5Mgr { 


	private static FileMD5Mgr mInstance;
	/**
	 * This field is static but assigned only in the constructor, so it is set once initialize has
	 * created the instance.
	 */
	private static FileMD5Dao fileMD5Dao;
	
	private FileMD5Mgr(Context context) {
		fileMD5Dao = new FileMD5Dao(context);
	}
	
	public static synchronized void initialize(Context context) {
        if (null == mInstance) {
            mInstance = new FileMD5Mgr(context);
        }
    }	
	
	public static synchronized FileMD5Mgr getInstance() {
        if (null == mInstance) {
            throw new IllegalStateException(FileMD5Mgr.class.getSimpleName() + " is not initialized, "
                    + "call initialize(..) method first.");
        }
        return mInstance;
    }
	
	public synchronized FileMD5Bean getFileInfoByMD5(String fileMD5) {
		return fileMD5Dao.getFileInfoByMD5(fileMD5);
	}

	public synchronized FileMD5Bean getFileInfoByCachePath(String cachePath) {
		return fileMD5Dao.getFileInfoByCachePath(cachePath);
	}
	
	public synchronized FileMD5Bean getFileInfoByFileKey(String fileKey) {
		return fileMD5Dao.getFileInfoByFileKey(fileKey);
	}
	
	public synchronized boolean addFileInfo(ChatMsg cMsg) {
		FileMD5Bean fileMD5Bean = new FileMD5Bean();
		fileMD5Bean.setFileMD5(cMsg.getFileMD5());
		fileMD5Bean.setSrcPath(cMsg.getSrcPath());
		fileMD5Bean.setCachePath(cMsg.getCachePath());
		fileMD5Bean.setFileSize(cMsg.getFileSize());
		fileMD5Bean.setFileKey(cMsg.getFileKey());
		// A record built from a chat message always starts with upload state 0, whatever the
		// message carries.
		fileMD5Bean.setUploadState(0);
		return addFileInfo(fileMD5Bean);
	}
	
	public synchronized boolean addFileInfo(FileMD5Bean fileMD5Bean) {
		long rowId = fileMD5Dao.addFileRecord(fileMD5Bean);
		// A row id of 0 or less yields false.
		return rowId > 0;
	}
	
	public synchronized boolean updateUploadFile(FileMD5Bean fileMD5Bean){
		// This returns true only when the DAO reports a value above 0. The same rule holds for
		// updateFileCache.
		long state = fileMD5Dao.updateUploadFile(fileMD5Bean );		
		return state > 0;
	}
	public synchronized boolean updateFileCache(FileMD5Bean fileMD5Bean){
		long state = fileMD5Dao.updateFileCache(fileMD5Bean );		
		return state > 0;
	}
}
