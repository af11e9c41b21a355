package com.cyberen.core.location;

/**
 * Degree Minute Second point (compact).
 */
public class DMSPt {
	/** Degree. */
	private int degree;
	/** Minute. */
	private int minute;
	/** Second. */
	private double second;
	/** East or North flag. */
	private boolean isEastOrNorth;

	/**
	 * Constructor.
	 * @param pDegree degrees.
	 * @param pMinute minutes.
	 * @param pSecond seconds.
	 * @param pIsEast isEast flag.
	 */
	public DMSPt(int pDegree, int pMinute, double pSecond, boolean pIsEast){
		// No range check is made, so minutes and seconds outside 0 to 60 are kept as given.
		this.degree = pDegree;
		this.minute = pMinute;
		this.second = pSecond;;
		// The same flag means east for a longitude part and north for a latitude part; false means
		// west or south.
		this.isEastOrNorth = pIsEast;

	}

	/**
	 * Accessor for degrees.
	 * @return
	 */
	public int getDegree(){
		return this.degree;
	}

	/**
	 * Accessor for minutes.
	 * @return
	 */
	public int getMinute(){
		return this.minute;
	}

	/**
	 * Accessor for seconds.
	 * @return
	 */
	public double getSecond(){
		return this.second;
	}

	/**
	 * Accessor for east or north flag..
	 * @return
	 */
	public boolean isEastOrNorth(){
		return this.isEastOrNorth;
	}

}
