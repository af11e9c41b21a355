package com.zalralor.events;

/**
 * An event of an image view; type says what happened (ThreadedImageView sends 1 once its image
 * has loaded).
 */
public class ImageEvent {

	/**
	 * Fixed at construction; an event's type never changes afterwards.
	 */
	public final int type;

	public ImageEvent(int type) {
		this.type = type;
	}
}
