package com.zalralor.cache;

import android.os.Handler;
import android.os.Looper;

import com.actionbarsherlock.R;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.events.OnDiskDataReadyListener;
import com.zalralor.events.OnNetworkDataReadyListener;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * getInstance returns a new object each call. Per-request state (URL, key, timer) lives in fields,
 * so one instance tracks one current request.
 */
public class DataAccess {
	
	public final static String TAG = DataAccess.class.getName();
	/**
	 * 30000 ms. TIMEOUT_EXT is 60000 ms, used for the retry after a disk read fails.
	 */
	public final static int DEFAULT_TIMEOUT = 30 * 1000; // In milliseconds
	public final static int TIMEOUT_EXT = DEFAULT_TIMEOUT * 2;
	public final static int MINIMUM_TIMEOUT = 5 * 1000; // In milliseconds
	
	
	private static boolean suspendTimeoutNotifications = false;
	/**
	 * Bound to the main looper, so the posted toasts and retries run on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	private String murl;
	private Integer mkey;
	private String mtype;
	private Object marg;
	private Hashtable<Integer, Thread> runningNetworkThreads;
	private Hashtable<Integer, Thread> runningDiskThreads;
	private HashMap<Integer, OnDataReadyListener> listeners;
	private long start;
	private long duration;
	private long timeout;
	private boolean shouldMonitor;
	private Thread monitorThread;
	private boolean isNetworkCall;
	/**
	 * Thread that enforces the timeout
	 */
	private Runnable monitor = new Runnable() {

		@Override
		public void run() {
			
			// Busy-polls the clock. It stops once a result or error clears shouldMonitor, the
			// thread is interrupted, or the listener for the key is gone.
			while (shouldMonitor && ! monitorThread.isInterrupted()) {
				duration = System.currentTimeMillis() - start;				
				// Time out only while a listener is still registered, meaning no result has been
				// delivered yet.
				if (duration > timeout && listeners.containsKey(mkey)) {
					Logger.loge(TAG, StringHelper.build("TIMEOUT: occurred for url -> ", murl));
					// Notify listeners on data fail
					callListenerOnDataError(mkey, new Exception(), mtype, marg, true);
					shouldMonitor = false;
					
					/* Notify user toast */
					if (!suspendTimeoutNotifications) {
						handler.post(networkTimeout);
					}
					monitorThread.interrupt();
					
					// Interrupts the running network thread and removes it from the table, so a
					// later request for the same key starts a new thread.
					DataThreadNetwork thread = (DataThreadNetwork) runningNetworkThreads.get(mkey);
					if (thread != null) {
						thread.interrupt();
						System.gc();
						runningNetworkThreads.remove(mkey);
					}
					
					
				} else if (!listeners.containsKey(mkey)) {					
					monitorThread.interrupt();
				}
			}
			monitorThread.interrupt();
		}
		
	};
	
	
	private Runnable networkTimeout = new Runnable() {
		
		@Override
		public void run() {
			int msgId = R.string.disk_timeout;
			if (isNetworkCall) {
				msgId = R.string.network_timeout;
			} 
			MoroToast.makeText(msgId, 0);
		}
		
	};

	
	private DataAccess() {
		init();
	}

	private void init() {
		runningNetworkThreads = new Hashtable<Integer, Thread>();
		
		runningDiskThreads = new Hashtable<Integer, Thread>();
		listeners = new HashMap<Integer, OnDataReadyListener>();
		
		if (handler == null) {
			handler = new Handler();
		}
	}
	
	
	public static DataAccess getInstance() {
		 return new DataAccess();
	}
	
	
	/**	
	 * Given the supplied url, evaluate whether the object can be read from the cache or not.
	 * 
	 * @param url: URL
	 * @return boolean: true or false
	 */
	public static boolean isOnDisk(String url) {
		// Disk file names are the decimal hashCode of the URL and may be negative, for example
		// "-123". This must match the name DataThreadDisk builds from its key.
		String filename = String.valueOf(url.hashCode());

		String path = AppContext.get().getFilesDir().getAbsolutePath();
		String fullPath = StringHelper.build(path, "/", filename); 
		File file = new File(fullPath);
		return file.exists();
	}
	
	
	/**
	 * This method hashes the URL, and sends over information to the handler that will notify the 
	 * listener when data has been retrieved (or notify the listener of any errors).  If the object
	 * can be retrieved from the cache, then it will read it from the cache, otherwise it will 
	 * download from the URL.
	 * 
	 * @param url: URL address
	 * @param isFreshCopy: true=always read from the network,  false=try to read from cache, if it isn't found DL
	 * @param listener: notify on data 
	 * @param timeout: time to wait before returning timeout exception
	 * @param arg: any additional object data to be passed to the onDataReady listener
	 */
	public synchronized void getData(String url, boolean isFreshCopy, String type, OnDataReadyListener listener, long timeout, Object arg) {
		
		this.timeout = timeout;
		this.mtype = type;
		this.murl = url;
		// The key is the URL hashCode. Two URLs with equal hashes share one listener slot and one
		// running thread.
		this.mkey = murl.hashCode();
		this.marg = arg;
		
		// Replaces any listener registered earlier for this key.
		addListener(mkey, listener);

		// Start a thread to monitor the start time for any time out issues
		shouldMonitor = true;
		start = System.currentTimeMillis();
		monitorThread = ThreadFactory.newThread(monitor, StringHelper.build(TAG, ".getFeed(): monitor->", type));
		monitorThread.start();
		
		// Disk is used only when the file exists and a fresh copy is not required. A non-fresh
		// request with no disk file goes to the network even when it is down.
		if (isOnDisk(murl) && !isFreshCopy) {
			isNetworkCall = false;
			startDiskThread(murl, mtype, mkey, arg);
		
		/* No network and need a fresh copy */
		} else if (!Utils.isNetworkUp() && isFreshCopy) {
			showNoNetworkMessage();
			callListenerOnDataError(mkey, new Exception("### NO NETWORK ###"), mtype, arg, true);
			shouldMonitor = false;
		
		/* Otherwise read from the network */
		} else {
			isNetworkCall = true;
			startNetworkThread(murl, mtype, mkey, true, arg);
		} 				
	}
	
	
	/**
	 * A call where the arg is null.
	 * 
	 * @param url: URL address
	 * @param isFreshcopy: true=always read from the network, false=try to read from cache, if it isn't found DL
	 * @param listener: notify on data 
	 * @param timeout: time to wait before returning timeout exception
	 */
	public synchronized void getData(String url, boolean isFreshCopy, String type, OnDataReadyListener listener, long timeout) {
		this.getData(url, isFreshCopy, type, listener, timeout, null);
	}
	
	
	/**
	 * A call where timeout is a defaulted to a set time out and arg is null.
	 * 
	 * @param url: URL address
	 * @param isFreshcopy: true=always read from the network, false=try to read from cache, if it isn't found DL
	 * @param listener: notify on data 
	 */
	public synchronized void getData(String url, boolean isFreshCopy, String type, OnDataReadyListener listener) {
		this.getData(url, isFreshCopy, type, listener, DEFAULT_TIMEOUT);
	}

	
	private void showNoNetworkMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MoroToast.makeText(R.string.no_network_connectivity, 0);
			} });
	}
	

	/**
	 * Suspends or resumes the toast shown when a request times out.
	 */
	public static void setSuspendTimeoutNotifications(boolean suspendMonitoring) {
		DataAccess.suspendTimeoutNotifications = suspendMonitoring;
	}
	

	/**
	 * Disk Threads
	 * 
	 * If the hashtable of threads does not contain the thread 
	 * associated with the current URL then create a new DataThreadDisk, and start it. 
	 * 
	 * If another thread associated with the url is still running, none is started: its
	 * result goes to the listener now registered for the key. A new thread gets the highest
	 * priority when no arg is supplied and the lowest priority otherwise.
	 * 
	 * @param url
	 * @param key
	 * @param arg
	 */
	private void startDiskThread (String url, String type, Integer key, Object arg) {
		if (!runningDiskThreads.containsKey(key) || !runningDiskThreads.get(key).isAlive()) {
			DataThreadDisk thread = ThreadFactory.newThreadDisk(url, type, new OnDiskCacheListener(), key, arg);
			
			/* Decide the priority level */
			if (arg == null) {
				// Requests without arg get maximum priority; requests with arg run at priority 1.
				thread.setPriority(Thread.MAX_PRIORITY);
			} else {
				thread.setPriority(1);
			}
			
			runningDiskThreads.put(key, thread);	
			thread.start();
		}
	}
	
	
	/**
	 * If the hashtable of threads does not contain the thread 
	 * associated with the current URL then create a new DataThreadNetwork, and start it. 
	 * 
	 * If another thread associated with the url is still running, none is started: its
	 * result goes to the listener now registered for the key. A new thread gets the highest
	 * priority when no arg is supplied and the lowest priority otherwise.
	 * 
	 * @param url
	 * @param key
	 * @param cacheFirst
	 * @param arg
	 */
	private void startNetworkThread(String url, String type, Integer key, boolean cacheFirst, Object arg) {
		if (!runningNetworkThreads.containsKey(key) || !runningNetworkThreads.get(key).isAlive()) {
			DataThreadNetwork thread = ThreadFactory.newThreadNetwork(url, type, new OnNetworkCacheListener(), key, cacheFirst, arg);			
			/* Decide the priority level */
			if (arg == null) {
				thread.setPriority(Thread.MAX_PRIORITY);
			} else {
				thread.setPriority(1);
			}
			
			runningNetworkThreads.put(key, thread);	
			thread.start();
		}
	}
	
	
	/**
	 * 
	 * @param key: key for hash table
	 * @param listener: passed in implementation of OnDataReadyListener interface
	 */
	private void addListener(Integer key, OnDataReadyListener listener) {
		if (listeners.containsKey(key)) {
			listeners.remove(key);
		}
		listeners.put(key, listener);
	}
	
	
	/**
	 * 
	 * @param key: key for hash table
	 * @param e: the error to pass to the listener
	 * @param removeListener: whether to remove the calling listener afterwards
	 */
	private void callListenerOnDataError(Integer key, Exception e, 
			String type, Object arg, boolean removeListener) {
	
		OnDataReadyListener listener = listeners.get(key);
	
		if (listener != null) {
			// All overloads are called in turn. The three-argument form is called only when arg is
			// non-null.
			listener.onDataError(e);
			listener.onDataError(e, type);
			if (arg != null) {
				listener.onDataError(e, type, arg);
			}
			if (removeListener) {
				listeners.remove(key);
			}
		}
		
		// Reached whether or not a listener existed, so any outcome stops the timeout monitor.
		shouldMonitor = false;
		monitorThread.interrupt();
	}
	
	
	/**
	 * 
	 * @param key: key for hash table
	 * @param data: object result that can be returned from either images or json
	 * @param removeListener: whether to remove the calling listener afterwards
	 */
	private void callListenerOnDataReady(Integer key, Object data, 
			String type, Object arg, boolean removeListener) {
		
		OnDataReadyListener listener = listeners.get(key);
		
		if (listener != null) {
			listener.onDataReady(data);
			listener.onDataReady(data, type);
			if (arg != null) {
				listener.onDataReady(data, type, arg);
			}
			if (removeListener) {
				listeners.remove(key);
			}
		}
		
		shouldMonitor = false;
		monitorThread.interrupt();
	}
	
	
	public void clearCache() {
		String path = AppContext.get().getFilesDir().getAbsolutePath();
		File dir = new File(path);
		
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if(children != null && children.length > 0) {
				
				for (String element : children) {
					File file = new File(path + "/" + element);
					file.delete();
				}
			}
			// The directory is removed only after its files, since File.delete fails on a
			// non-empty directory.
			dir.delete();
		}
		System.gc();
	}
	
	
	
	/**
	 * The onCacheReady will be called when something has been read from the disk cache.  This 
	 * means that the object (img or feed) has been retrieved from the disk cache.  On a disk
	 * error the data is requested again from the network.
	 *
	 */
	private class OnDiskCacheListener implements OnDiskDataReadyListener {

		@Override
		public void onCacheReady(Object data, String url, String type, Integer key, Object arg) {												
			callListenerOnDataReady(key, data, type, arg, true);
			runningDiskThreads.remove(key);
			
			Logger.logi(TAG, StringHelper.build("Transaction Duration (Disk-Data): ", 
					String.valueOf(duration), "ms -> ", murl));
			
			// Refresh from the network in the background when no arg was supplied
			if (arg == null) {
				startNetworkThread(url, type, key, false, arg);
			}
		}

		
		@Override
		public void onCacheError(Exception e, 
				final String url, final String type, final Integer key, final Object arg) {
			
			// The retry is posted to the main thread as a fresh network request with the longer
			// timeout. It reuses the listener still registered for the key.
			handler.post(new Runnable() {					
									
				public void run() {
					getData(url, true, type, listeners.get(key), TIMEOUT_EXT);
				}
			});
		}
	}
	
	
	
	private class OnNetworkCacheListener implements OnNetworkDataReadyListener {


		@Override
		public void onCacheReady(Object data, Integer key, String url, String type,
				Object arg) {
			callListenerOnDataReady(key, data, type, arg, true);
			
			Logger.logi(TAG, StringHelper.build("Transaction Duration (Network-Data): ", 
					String.valueOf(duration), "ms -> ", murl)); 
			
			runningNetworkThreads.remove(key);
		}


		@Override
		public void onCacheError(Exception e, Integer key, String url, String type,
				Object arg) {
			callListenerOnDataError(key, e, type, arg, true);
			
			Logger.logi(TAG, StringHelper.build("Transaction Duration (Network-Data): ", 
					String.valueOf(duration), "ms -> ", murl)); 
			
			runningNetworkThreads.remove(key);
		}
		
	}

	
}
