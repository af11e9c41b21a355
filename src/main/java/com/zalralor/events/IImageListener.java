package com.zalralor.events;

/**
 * Told about image events, e.g. ThreadedImageView reports a loaded image.
 */
public interface IImageListener {

	/**
	 * Called with the event; its type field tells what happened.
	 */
	void handleEvent(ImageEvent event);
}
