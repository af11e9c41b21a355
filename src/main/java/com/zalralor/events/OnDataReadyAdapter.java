package com.zalralor.events;

/**
 * An OnDataReadyListener that ignores every callback; subclasses override only those they need.
 */
public class OnDataReadyAdapter implements OnDataReadyListener {

	/**
	 * All six bodies are empty, so overriding one variant per outcome is enough.
	 */
	@Override
	public void onDataReady(Object data) {}

	@Override
	public void onDataReady(Object data, String tag) {}

	@Override
	public void onDataReady(Object data, String tag, Object params) {}

	@Override
	public void onDataError(Exception ex) {}

	@Override
	public void onDataError(Exception ex, String tag) {}

	@Override
	public void onDataError(Exception ex, String tag, Object params) {}
}
