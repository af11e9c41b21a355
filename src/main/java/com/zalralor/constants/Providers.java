package com.zalralor.constants;

/**
 * Social services the app knows, as named in the configuration's social services list. The order
 * is the order in which ConfigurationManager lists them.
 */
public final class Providers {

	/** Services a post can be shared to. */
	public static final String[] SHARE_SERVICES = { "twitter", "facebook", "weibo", "renren" };

	/** Services a check-in can be sent to. */
	public static final String[] CHECKIN_SERVICES = { "foursquare", "facebook", "renren" };

	/**
	 * Holds the lists only and is never instantiated.
	 */
	private Providers() {}
}
