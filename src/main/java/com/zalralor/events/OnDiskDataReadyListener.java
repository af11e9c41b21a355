package com.zalralor.events;

/**
 * Receives the outcome of reading a cached feed from disk (DataThreadDisk).
 */
public interface OnDiskDataReadyListener {

	/**
	 * Here url and type come before key; the network listener puts key second.
	 */
	void onCacheReady(Object data, String url, String type, Integer key, Object arg);

	void onCacheError(Exception e, String url, String type, Integer key, Object arg);
}
