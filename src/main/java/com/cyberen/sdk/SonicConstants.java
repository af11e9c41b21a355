/*
 * Shared SDK constants. As interface fields they are implicitly public, static and final, and
 * SonicAPI uses them unqualified by implementing this interface.
 */
package com.cyberen.sdk;

public interface SonicConstants {

	// API Stuff

	public String DEVICE_TYPE = "ANDROID";
	/**
	 * Request codes numbered 0 through 4, one for each request kind.
	 */
	public int REQ_REGISTER_DEVICE = 0;
	public int REQ_GET_ACTIVATION = 1;
	public int REQ_MARK_ENGAGED = 2;
	public int REQ_UPDATE_CACHE = 3;
	public int REQ_LOCATION_UPDATE = 4;
	public String PREF_FILE_NAME = "sonic.prefs";
	public String PREF_FILE_NAME_CORE = "sonic.prefs.core";
	public String PREF_BASE_URL = "sonic.registered";
	public String APPLICATION_GUID = "sonic.guid";
	public String LAST_CACHE_UPDATE = "sonic.prefs.cache.update";
	public String APPLICATION_IN_FOREGROUND = "Application in Foreground";

	public String INTENT = "com.densebrain.cyberen.action.TEST";

	// Sound Stuff
	public int SAMPPERSEC = 44100;
	public long BEACON_SEARCH_MAX_TIME = 9000;// in ms
	/**
	 * 1000 * 60 * 10 = 600,000 ms, which is ten minutes; the product is computed as an int and
	 * widened to long.
	 */
	public long PASSIVE_LISTENER_COUNTDOWN_TIME_MILLIS = 1000 * 60 * 10;
	public String SONIC_PASSIVE_INTENT = "cyberen.custom.intent.action.passiveactivated";
	public String PASSIVE_BEACON_FOUND_INTENT_EXTRA = "beacon.found";

	public int PASSIVE_LOCATION_LISTENER = 2;
    public float SNLOCATION_SEARCH_RANGE_APPROXIMATION = 1;
    /**
     * The 750 m default lies between the 500 m minimum and the 950 m maximum below.
     */
    public float PASSIVE_LOCATION_DEFAULT_DISTANCE_BETWEEN_DATAPOINTS = 750f; //meters
    public float PASSIVE_LOCATION_MINIMUM_DISTANCE_BETWEEN_DATAPOINTS = 500f; //meters
    public float PASSIVE_LOCATION_MAXIMUM_DISTANCE_BETWEEN_DATAPOINTS = 950f; //meters
	public long PASSIVE_LOCATION_MINIMUM_TIME_BETWEEN_DATAPOINTS = 300000; //5min in millis
	/**
	 * Each suffixed variant below equals this value divided by its suffix: 100000 / 10 = 10000,
	 * 100000 / 5 = 20000 and 100000 / 2 = 50000.
	 */
	public int PASSIVE_LOCATION_DISTANCE_IN_GEO_BOX = 100000;
	public int PASSIVE_LOCATION_DISTANCE_IN_GEO_BOX_10 = 10000;
	public int PASSIVE_LOCATION_DISTANCE_IN_GEO_BOX_5 = 20000;
	public int PASSIVE_LOCATION_DISTANCE_IN_GEO_BOX_2 = 50000;

	public int PASSIVE_NETWORK_LISTENER = 3;
    public String PREF_LISTENING_CURRENTLY_RUNNING = "sonic.running";
	public String PREF_KEY_PASSIVE_LOCATION_ENABLED = "passive_location_enabled";
	public boolean SKIP_REG = false;
    public String PREF_REGISTERED = "sonic.registered";

}
