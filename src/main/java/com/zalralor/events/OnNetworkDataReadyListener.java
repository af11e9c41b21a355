package com.zalralor.events;

/**
 * Receives the outcome of fetching a feed from the network (DataThreadNetwork). Unlike the disk
 * listener, the cache key comes right after the data.
 */
public interface OnNetworkDataReadyListener {

	void onCacheReady(Object data, Integer key, String url, String type, Object arg);

	/**
	 * Same order as onCacheReady, with the exception in place of the data.
	 */
	void onCacheError(Exception e, Integer key, String url, String type, Object arg);
}
