package com.cyberen.core.location;

/**
 * Latitude/Longitude point in decimal degrees (compact class, used in lines).
 */
public class LatLonPoint {

	/** Latitude in decimal degrees. */
	private double lat;

	/** Longitude in decimal degrees. */
	private double lon;

	/**
	 * Constructor.
	 * @param pLat latitude in decimal degrees.
	 * @param pLon longitude in decimal degrees.
	 */
	public LatLonPoint(double pLat, double pLon){
		// The fields are set only here and have no setters, so a point never changes; values are
		// not range-checked.
		this.lat = pLat;
		this.lon = pLon;
	}

	/**
	 * Accessor for latitude.
	 * @return
	 */
	public double getLat(){
		return this.lat;
	}

	/**
	 * Accessor for longitude.
	 * @return
	 */
	public double getLon(){
		return this.lon;
	}

}
