package com.zalralor.events;

/**
 * Receives the result of a DataAccess request. DataAccess calls all three variants of the
 * outcome, so an implementation overrides the one that carries what it needs: the data (or
 * error), plus the request's type tag, plus the extra argument given with the request.
 */
public interface OnDataReadyListener {

	void onDataReady(Object data);

	void onDataReady(Object data, String tag);

	void onDataReady(Object data, String tag, Object params);

	/**
	 * Error counterparts of the three onDataReady variants, carrying the same extra arguments.
	 */
	void onDataError(Exception ex);

	void onDataError(Exception ex, String tag);

	void onDataError(Exception ex, String tag, Object params);
}
