package com.cyberen.core.location;

/**
 * DMS Point (compact class, used in locations).
 */
public class DMSPoint {

	/** Latitude DMS units. */
	private DMSPt latDMSPt;

	/** Longitude DMS units. */
	private DMSPt lngDMSPt;

	/**
	 * Constructor.
	 * @param pLatDMSPt latitude degrees,minutes,seconds.
	 * @param pLngDMSPt longitude degrees,minutes,seconds.
	 */
	public DMSPoint(DMSPt pLatDMSPt, DMSPt pLngDMSPt){
		// Both parts are stored as passed, with no null check, so a caller may build a point with
		// either half missing.
		this.latDMSPt = pLatDMSPt;
		this.lngDMSPt = pLngDMSPt;
	}

	/**
	 * Accessor for latitude DMS units.
	 * @return
	 */
	public DMSPt getLatDMSPt(){
		// Returns the shared instance, not a copy.
		return this.latDMSPt;
	}

	/**
	 * Accessor for logitude DMS untis.
	 * @return
	 */
	public DMSPt getLngDMSPt(){
		return this.lngDMSPt;
	}

}
