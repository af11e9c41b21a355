package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.app_553.Main;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;

/**
 * Image byte array retrieval or Disk access with File system write
 * Meant for two scenarios: 1. AppInstall - With initialization Writing of files
 * 							2. File exists on Disk, if not stream in bytes, produce bitmap
 * 								and write to disk
 * 
 * SINGLETON
 */
public class ImageAccess {

	public static final String TAG = ImageAccess.class.getName();
	private static ImageAccess instance;
	private final int maxAttempts = 2;
	
	// Posts completion callbacks onto the main thread
	private Handler handler = new Handler(Looper.getMainLooper());
	
	private ImageAccess() {
		// Singleton
	}
	
	/**
	 * Creation is lazy and not synchronized, so two threads racing on the first call could each
	 * build an instance.
	 */
	public static ImageAccess getInstance() {
		if ( instance == null )
			instance = new ImageAccess();
		return instance;
	}
	/**
	 * Get image from Cache Dir or if not exist, get from Network
	 * in its Byte Stream
	 * @param String fully qualified URL
	 * @param Context
	 * @return Bitmap or null if url is bad for instance (404)
	 */
	public Bitmap getImage(String strURL, Context mainContext) {
		Bitmap bmImg = null;
		int attempts = 1;
		try {
			if ( Utils.isEmpty(strURL) ) {
				// Reset attempts
				attempts = 1;
			} else {
				// Cache files are named by String.hashCode() of the URL. Two URLs with the same
				// hash share one file. getImagePath, exists and writeFile must keep this naming in
				// step.
				String filename = String.valueOf(strURL.hashCode());
				String path = mainContext.getCacheDir().getAbsolutePath();
				
				String fullPath = StringHelper.build(path,"/", filename);
				
				SoftReference<Bitmap> bitmapRef = null;
				
				if ( exists(strURL) ) {
					long startTime = System.currentTimeMillis();

					// The loop ends as soon as a bitmap has been decoded; a file that does not decode
					// is tried again, then left to the network.
					while ( (bitmapRef == null || bitmapRef.get() == null) && attempts <= maxAttempts ) {
						attempts++;
						bitmapRef = new SoftReference<>(BitmapFactory.decodeFile(fullPath));
					}
					
					Logger.logv(TAG, StringHelper.build("Transaction Duration (Disk-Image): ", String.valueOf(System.currentTimeMillis()-startTime), "ms -> ", strURL));
				}
				//Reset for another attemps iteration
				attempts = 1;
				
				// Did not successfully retrieve from disk
				if ( (bitmapRef == null || bitmapRef.get() == null) && Utils.isNetworkUp() ) {
					// The network fallback is skipped when the device is offline. A download that
					// gives no bitmap is tried again.
					while ( (bitmapRef == null || bitmapRef.get() == null) && attempts <= maxAttempts ) {
						attempts++;
						bitmapRef = new SoftReference<>(retrieveFile(strURL, mainContext));
					}
				}
				
				// Reset for another attemps iteration
				attempts = 1;
				// The soft reference can already be cleared here under memory pressure, which also
				// yields null.
				bmImg = (bitmapRef == null) ? null : bitmapRef.get(); 
			} // if strURL
		} catch (OutOfMemoryError ooe) {
			Logger.loge(TAG, "- OutOfMemory - " + ooe.getMessage());
			// Running out of memory during decoding ends the current activity rather than
			// returning a partly decoded image.
			Utils.finishActivity();
		}
		
		return bmImg;
	}

	private Bitmap retrieveFile(String strURL, Context ctx) {
		Bitmap bmImg = null;
		if ( !Utils.isEmpty(strURL) ) {
			try {
				long startTime = System.currentTimeMillis();
				
				HttpClient http = HttpClient.getInstance(ctx);
				byte[] bytes = http.getBytes(strURL);
				
				Logger.logv(TAG, StringHelper.build("Transaction Duration (Network-Image): ", String.valueOf(System.currentTimeMillis()-startTime), "ms -> ", strURL));
				
				// decodeByteArray returns null for data that is not an image. writeFile then fails
				// on the null bitmap, the outer catch handles it, and null is returned.
				bmImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				writeFile(strURL, bmImg);
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
				bmImg = null;
			} catch (OutOfMemoryError ooe) {
				Logger.loge(TAG, "- OutOfMemory - " + ooe.getMessage());
				Utils.finishActivity();
				bmImg = null;
			}
		}
		return bmImg;
	}
	
	/**
	 * Synchronized so the singleton's threads never write cache files at the same time. Writes to
	 * the same hash name simply replace the earlier file.
	 */
	synchronized private void writeFile(String strURL, Bitmap bmImg) {
		String filename = String.valueOf(strURL.hashCode());
		String path = AppContext.get().getCacheDir().getAbsolutePath();
		
		String fullPath = StringHelper.build(path, "/", filename);
		File bitmapFp = new File(fullPath);
		try (FileOutputStream fOut = new FileOutputStream(bitmapFp)) {
			// PNG is lossless, so the quality argument 0 is ignored by compress.
			bmImg.compress(Bitmap.CompressFormat.PNG, 0, fOut);
		} catch (IOException fnfe) {
			Logger.loge(TAG, fnfe.toString());
		}
	}
	
	/**
	 * Writes all given image URLs to the cache directory
	 * @param imageURLs String list of image URLs
	 * @param ctx Context
	 * @param isBackgroundThread true to run on a separate thread
	 */
	public void put(final List<String> imageURLs, final Context ctx, boolean isBackgroundThread) {
		try {
			// The exception and OutOfMemoryError guards apply only to the calling thread. Failures
			// on the background thread it starts are not caught here.
			put(imageURLs, ctx, isBackgroundThread, null, null);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		} catch (OutOfMemoryError ooe) {
			Logger.loge(TAG, "- OutOfMemory - " + ooe.getMessage());
			Utils.finishActivity();
		}
	}
	
	public void put(final String url, final Context ctx, boolean isBackgroundThread, final Runnable imageRetrieved) {
		if ( isBackgroundThread) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					writeURLs(Arrays.asList(url), ctx, null, null);
					if (imageRetrieved != null) {
						// The completion runnable is posted to the main looper whichever thread
						// did the download. It runs even when retrieval failed, so it must check
						// the cache itself.
						handler.post(imageRetrieved);
					}
					
				}
			};
			String threadName = StringHelper.build(TAG, "->put() for url: ", url);
			Thread t = new Thread(r, threadName);
			t.start();
		} else {
			writeURLs(Arrays.asList(url), ctx, null, null);
			if (imageRetrieved != null) {
				handler.post(imageRetrieved);
			}
		}
	}
	
	public void put(final List<String> urls, final Context ctx, boolean isBackgroundThread, final Main.InitBucket bucket, final Main.InitProcesses process) {
		if ( !(Utils.isEmpty(urls)) ) {
			if ( isBackgroundThread ) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						writeURLs(urls, ctx, bucket, process);
					}
				};
				String threadName = StringHelper.build(TAG, "->", "put() for app init");
				// The thread name marks init work only when both bucket and process are given.
				if ( bucket == null || process == null )
					threadName = StringHelper.build(TAG, "->", "put()");
				Thread t = new Thread(r, threadName);
				t.start();
			} else {
				writeURLs(urls, ctx, bucket, process);
			}
		}
	}
	
	private void writeURLs(List<String> urls, Context ctx, Main.InitBucket bucket, Main.InitProcesses process) {
		for ( String url : urls ) {
			retrieveFile(url, ctx);
		}
		// If there is a bucket 
		if ( bucket != null && process != null ) {
			// The init bucket is marked complete after every URL has been tried, whether or not
			// the downloads succeeded.
			bucket.markComplete(process);
		}
	}
	
	/**
	 * Retrieves from disk if exists, OR from byte Streaming in Raw Image data
	 * in which case writes to disk, returns the full fully qualified path
	 * @param String Image URL
	 * @return Full file system path, i.e. the cache directory followed by the URL hash
	 */
	public String getImagePath(String strURL) {
		HttpClient http = HttpClient.getInstance(AppContext.get());
		try {
			String filename = String.valueOf(strURL.hashCode());
			String path = AppContext.get().getCacheDir().getAbsolutePath();
			
			String fullPath = StringHelper.build(path,"/", filename);
			
			File bitmapFp = new File(fullPath);
			try {
				// An existing file is only decoded to check that it is readable, and is not
				// returned. A missing file is downloaded and written as PNG.
				if ( ! bitmapFp.exists() ) {
					Bitmap img = http.getImageBitmap(strURL);
					if ( img == null )
						return null;
					
					try (FileOutputStream fOut = new FileOutputStream(bitmapFp)) {
						boolean status = img.compress(Bitmap.CompressFormat.PNG, 0, fOut);
						if ( ! status ) {
							bitmapFp.delete();
							return null;
						}
					}
				} else {
					Bitmap img = BitmapFactory.decodeFile(fullPath);
					if ( img == null ) {
						return null;
					}
				}
			} catch( OutOfMemoryError ooe) {
				Logger.loge(TAG, "- OutOfMemory - " + ooe.getMessage());
				Utils.finishActivity();
			}
		
			// The path is returned even after an OutOfMemoryError, when the file may be missing or
			// partly written.
			return fullPath; 
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * Relative to the getImagePath implementation, where this method verifies where
	 * a given image URL is found in cache
	 * @param strURL
	 * @return boolean true if it exists, otherwise false
	 */
	public boolean exists(String strURL) {
		String filename = String.valueOf(strURL.hashCode());
		String path = AppContext.get().getCacheDir().getAbsolutePath();
		String fullPath = StringHelper.build(path, "/", filename);
		
		File bitmapFp = new File(fullPath);
		return bitmapFp.exists();
	}
	
	/**
	 * Get Bitmap with path
	 * @param String imagePath full absolute path to image
	 * @return Bitmap
	 */
	public Bitmap getImageByCachePath(String imagePath) {
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeFile(imagePath); 
		} catch (OutOfMemoryError ooe) {
			Logger.loge(TAG, "- OutOfMemory - " + ooe.getMessage());
			Utils.finishActivity();
		}
		return image;
	}
	
	/**
	 * Delete LiveStream simulated subdirectory in cache directory
	 * @param context
	 */
	public void clearLivestreamCache(Context context){
		// Only flat files are removed. If the directory has subdirectories, the final delete fails
		// and it stays.
		String path = context.getCacheDir()+"/"+"livestream";
		File dir = new File(path);
		String[] children;
		if (dir.isDirectory()){
			children = dir.list();
			if ( children != null && children.length > 0 ) {
				for ( String element : children ) {
					File file = new File( path+"/"+element );
					file.delete();
				}
			}
			dir.delete();
		}
	}
		
	/**
	 * Total destruction of app caching directory
	 */
	public void clearCache(){
		clearCache(AppContext.get());
	}
	
	public void clearCache(Context context) {
		String path = context.getCacheDir().getAbsolutePath();
		File dir = new File(path);
		String[] children;
		if (dir.isDirectory()){
			children = dir.list();
			if ( children != null && children.length > 0 ) {
				for ( String element : children ) {
					File file = new File( path+"/"+element );
					file.delete();
				}
			}
			// Deleting the cache directory itself succeeds only when every child was removed.
			// Nested directories are not emptied first.
			dir.delete();
		}
		System.gc();
	}
}
