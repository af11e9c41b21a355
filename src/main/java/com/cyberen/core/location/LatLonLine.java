package com.cyberen.core.location;

/**
 * Class representing a Latitude/Longitude line.
 */
public class LatLonLine {
	
	/** Start point. */
	private LatLonPoint start;
	
	/** End point. */
	private LatLonPoint end;
	
	/**
	 * Constructor.
	 * @param pStart start point.
	 * @param pEnd end point.
	 */
	public LatLonLine(LatLonPoint pStart, LatLonPoint pEnd){
		// Endpoints are kept by reference, so changing a point object later also moves this line.
		this.start = pStart;
		this.end = pEnd;
	}

	/** 
	 * Accessor for End. 
	 * @return 
	 **/
	public LatLonPoint getEnd() {
		return end; 
	}

	/**
	 *  Accessor for Start. 
	 * @return 
	 **/
	public LatLonPoint getStart() {
		return start;
	}

	/**
	 * Accessor for End. 
	 * @param 
	 **/
	public void setEnd(LatLonPoint end) {
		// Replaces only the end; the start is left as it was.
		this.end = end;
	}

	/** 
	 * Accessor for start.
	 * @param 
	 **/
	public void setStart(LatLonPoint start) {
		this.start = start;
	}

}
