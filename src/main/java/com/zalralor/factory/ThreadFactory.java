package com.zalralor.factory;

import com.zalralor.cache.DataThreadDisk;
import com.zalralor.cache.DataThreadNetwork;
import com.zalralor.events.OnDiskDataReadyListener;
import com.zalralor.events.OnNetworkDataReadyListener;

/**
 * Creates the app's threads. Threads are returned unstarted; callers start them (after setting a
 * priority where they need one).
 */
public final class ThreadFactory {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ThreadFactory() {}

	public static Thread newThread(Runnable runnable, String name) {
		// The name shows in thread dumps and logs; priority and start are left to the caller.
		return new Thread(runnable, name);
	}

	public static DataThreadDisk newThreadDisk(String url, String type, OnDiskDataReadyListener listener,
			Integer key, Object arg) {
		// Returned unstarted, like every thread made here.
		return new DataThreadDisk(url, type, listener, key, arg);
	}

	public static DataThreadNetwork newThreadNetwork(String url, String type, OnNetworkDataReadyListener listener,
			Integer key, boolean submitCallback, Object arg) {
		return new DataThreadNetwork(url, type, listener, key, submitCallback, arg);
	}
}
