package com.zalralor.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * The Class FileSystemAccessor.
 */
public class FileSystemAccessor {
	/** The Constant TAG. */
	public static final String TAG = FileSystemAccessor.class.getName();

	private static FileSystemAccessor instance = null;
	private boolean isReadingFile = false;
	private boolean isReadingCache = false;

	/**
	 * Gets the single instance of FileSystemAccessor.
	 *
	 * @return single instance of FileSystemAccessor
	 */
	public static FileSystemAccessor getInstance() {
		// This lazy creation is not synchronized, so two threads calling it at once can create
		// separate instances.
		if (instance == null) {
			instance = new FileSystemAccessor();
		}
		return instance;
	}

	/**
	 * Retrieves an object by from file by name
	 * Synchronized the read.
	 *
	 * @param context the context
	 * @param fileName the file name
	 * @return the object
	 */
    public synchronized Object getReadFileToObject(Context context, String fileName){
    	try {
    		isReadingFile = true;
            // Writers wait while this flag is true. A failed read lands in one of the empty
            // catches below, which clear the flag but do not call notifyAll.
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
            
            Object object = in.readObject();
            in.close();
            isReadingFile = false;
            notifyAll();
            return object;
        }catch(StreamCorruptedException e){
        }catch(FileNotFoundException e){
        }catch(IOException e){
        }catch(ClassNotFoundException e){
        }
    	// Every failure returns null: a missing file, a corrupt stream, an I/O error, or an
    	// unknown class.
    	isReadingFile = false;
    	return null;
    }
	
    /**
     * Stores the passed in object by name to the file system
     * Synchronized the write.
     *
     * @param context the context
     * @param fileName the file name
     * @param object the object
     * @return true, if successful
     */
    public synchronized boolean putObjectToFile(Context context, String fileName, Object object){
    	boolean success = false;
    	try {
    		while(isReadingFile) wait();
            // MODE_PRIVATE replaces any existing file with this name.
            ObjectOutputStream objStream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));            
            objStream.writeObject(object);
            objStream.close();
            notifyAll();
        	success = true;
        }catch (Exception e){
        	// The file name is used as the log tag.
        	Logger.loge(fileName, e.getMessage());
        }
    	
    	return success;
   }
	
    /**
     * Gets the read cache to object.
     *
     * @param context the context
     * @param fileName the file name
     * @return the read cache to object
     */
    public synchronized Object getReadCacheToObject(Context context, String fileName){
    	try {
    		isReadingCache = true;
    		String cacheDir = context.getCacheDir().getAbsolutePath();
    		String filePath = StringHelper.build(cacheDir, "/", fileName);
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(filePath)));
            
            Object object = in.readObject();
            in.close();
            notifyAll();
            isReadingCache = false;
            return object;
        }catch(StreamCorruptedException e){
        }catch(FileNotFoundException e){
        }catch(IOException e){
        }catch(ClassNotFoundException e){
        }
    	// The cache read and write use a separate flag, so file traffic and cache traffic do not
    	// wait on each other.
    	isReadingCache = false;
    	return null;
    }

  	/**
	 * Stores an object by name to the file system cache
	 * Synchronized the write.
	 *
	 * @param context the context
	 * @param fileName the file name
	 * @param object the object
	 * @return true, if successful
	 */
	public synchronized boolean putObjectToCache(Context context, String fileName, Object object){
	  	FileOutputStream fOut = null;
		ObjectOutputStream oOut = null;

	  	try {
	  		while(isReadingCache) wait();
	  		String cacheDir = context.getCacheDir().getAbsolutePath();
	  		String filePath = StringHelper.build(cacheDir, "/", fileName);
	  		File path = new File(filePath);
	  		fOut = new FileOutputStream(path);
			oOut = new ObjectOutputStream(fOut);
			oOut.writeObject(object);
			// Closing the ObjectOutputStream also closes fOut. If an exception is thrown before
			// this point, neither stream is closed.
			oOut.close();
			fOut.close();
			
			notifyAll();
	  	    return true;
	  	} catch (FileNotFoundException e) {
		} catch (IOException e) {
	  	} catch (InterruptedException e) {
		}
		
		return false;
	}
	

}
