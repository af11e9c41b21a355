/*
 * Runs as a background thread that loads one cached object from the app's files directory and
 * reports to an OnDiskDataReadyListener. The file is named by the key, and the outcome is an
 * object or an error for a missing, unreadable or null file.
 */
package com.zalralor.cache;

import com.zalralor.events.OnDiskDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.StringHelper;

import java.io.File;

public class DataThreadDisk extends Thread {
	
	public static final String TAG = DataThreadDisk.class.getName();
	
	private OnDiskDataReadyListener listener;
	private String url;
	private String type;
	private Integer key;
	private Object arg;

	
	public DataThreadDisk(String url, String type, OnDiskDataReadyListener listener, 
			Integer key, Object arg) {
		super(StringHelper.build(TAG, "->", type));
		
		this.key = key;
    	this.listener = listener;
		this.url = url;
		this.type = type;
		this.arg = arg;
	}
	
	
	@Override
	public void run() {
		
		// The name is the key's decimal string, so it matches the file isOnDisk checks when the
		// key is the url's hashCode().
		String filename = String.valueOf(key);
		String path = AppContext.get().getFilesDir().toString();			
	    File feed = new File(path + "/" + filename);
				
		if (feed.exists()) {
			try {
				// Attempt to read the feed into an object
				Object obj = FileSystemAccessor.getInstance().getReadFileToObject(
						AppContext.get(), filename);
				
				// A null read is reported as an error, so onCacheReady never receives null data.
				if (obj == null) {
					listener.onCacheError(new Exception("Could not read cached feed"), url, type, key, arg);
				} else {
					listener.onCacheReady(obj, url, type, key, arg);
				}		
			} catch (Exception e) {
				if (listener != null) {
					listener.onCacheError(e, url, type, key, arg);
				}
			}
		} else {
			if (listener != null) {
				listener.onCacheError(new Exception("Feed does not exist on disk"), url, type, key, arg);
			}
		}
	}
	

}
