package com.cyberen.core.location;

/**
 * Viewbounds (lat/long).
 */
public class LatLongViewBounds {
	
	/** Logging. */
	private static final boolean TESTING = true;
	
	/** View Types. */
	public static enum ViewTypes {
		RightSide,
		BothSides,
		LeftSide
	}
	
	/** Points. */
	int[][] points;

	/**
	 * Constructor.
	 * @param aPoints all points.
	 */
	public LatLongViewBounds(int[][] aPoints){
		this.points = aPoints;
	}
	
	/**
	 * Do angle add.
	 * @param a angle part.
	 * @param b angle part.
	 * @return
	 */
	public static float angleAdd(float a, float b) {
		// Only wraps once and only above 360, so 350 + 20 gives 10, but exactly 360 stays 360 and
		// negative sums stay negative.
		float add = a + b;
		if (add > 360) add -= 360;
		return add;
	}
	
	/**
	 * Create view bounds.
	 * @param distanceAwayFromLine distance away from line.
	 * @param lineCenterPoint line center point.
	 * @param lineAngle line angle.
	 * @param distanceAheadOfLine distance in front of line.
	 * @param lineLength line length.
	 * @param viewTypes View types
	 * @return
	 */
	public static LatLongViewBounds createViewBounds(
			final float distanceAwayFromLine,
			final int[] lineCenterPoint,
			final float lineAngle,
			final int distanceAheadOfLine,
			final int lineLength,
			final ViewTypes viewTypes) {
		
		//Get Starting Center
		int[] all = lineCenterPoint;
		// For left or both sides the start is moved sideways by lineLength along bearing +270
		// first, so the box begins at the far left edge.
		if (viewTypes == ViewTypes.BothSides || viewTypes == ViewTypes.LeftSide) all = getPoint(all, angleAdd(lineAngle,270), lineLength);
		
		//Offset from centerline.
		if (distanceAwayFromLine != 0) all = getPoint(all, lineAngle, (int) distanceAwayFromLine);
		
		logPoint("1st Point: ", all);
		
		//Get View Bounds Points
		final int[] viewPoint1 = all;
		// The four corners are walked clockwise: ahead, then across by width, then back, each turn
		// adding 90 degrees.
		final int[] viewPoint2 = getPoint(viewPoint1, lineAngle, distanceAheadOfLine); //Point 2
		logPoint("2nd Point: ", viewPoint2);
		final float x = angleAdd(lineAngle,90);
		// Both sides covers the line length on each side of the centre, so the width doubles.
		final int width = viewTypes == ViewTypes.BothSides ? lineLength * 2 : lineLength;
		final int[] viewPoint3 = getPoint(viewPoint2, x, width); //Point 3
		logPoint("3rd Point: ", viewPoint3);
		final int[] viewPoint4 = getPoint(viewPoint3, angleAdd(x,90), distanceAheadOfLine); //Point 4
		logPoint("4th Point: ", viewPoint4);

		//Create and return LatLongViewBound for Line
		final int[][] points = new int[][] {viewPoint1, viewPoint2, viewPoint3, viewPoint4, viewPoint1};
		return new LatLongViewBounds(points);					
	}

	/**
	 * Create view bounds diff.
	 * @param outsidePoly Polygon Outside.
	 * @param insidePoly Polygon Inside.
	 * @return
	 */
	public static LatLongViewBounds createViewBoundsDiff(
			final LatLongViewBounds outsidePoly,
			final LatLongViewBounds insidePoly) {
		// Only the outside polygon is null-checked; a null inside polygon throws here.
		if (outsidePoly == null) return null;
		final int[] viewPoint1 = outsidePoly.points[0];
		// Both polygons must come from createViewBounds so that points 0, 3 and 4 mean the same
		// corners in each.
		final int[] viewPoint2 = insidePoly.points[0];
		final int[] viewPoint3 = insidePoly.points[3];
		final int[] viewPoint4 = outsidePoly.points[3];
		final int[] viewPoint5 = outsidePoly.points[4]; //same as start
		final int[][] points = new int[][] {viewPoint1, viewPoint2, viewPoint3, viewPoint4, viewPoint5};
		return new LatLongViewBounds(points);					
	}
	
	/**
	 * Utility Method To Get Line Point.
	 * @param firstLatLngPoint
	 * @param bearing
	 * @param distance in meters.
	 * @return
	 */
	public static int[] getPoint(
		int[] firstLatLngPoint, 
		float bearing,
		final int distanceInMeters){

		final int x1 = firstLatLngPoint[0];
		final int y1 = firstLatLngPoint[1];
		// Bearing 0 points to negative y, so in pixel space where y grows downward, 0 is up and 90
		// is right; for example, bearing 90 and 10 m moves the point by (+10, 0).
		final double angleInRadians = Math.toRadians(bearing - 90);
		// Casting truncates toward zero, so each step can lose up to one unit and repeated steps
		// add up the error.
		return new int[] {
			(int)(x1 + (distanceInMeters * Math.cos(angleInRadians))),  //calculating second points x value of the line
			(int)(y1 + (distanceInMeters * Math.sin(angleInRadians)))  //calculating second points y value of the line
		};
	}
	
	/**
	 * Hook for logging a LatLong point; currently does nothing.
	 * @param prefix
	 * @param point
	 */
	private static void logPoint(final String prefix, final int[] point) {
	}
	
	/**
	 * Test if point is inside.
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean contains(int x, int y) {
		// -1 means test every edge.
		return contains(x,y,-1);
	}

	/**
	 * Test if point is inside.
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean contains(int x, int y, int stopAfterMaxPoint) {
		int pointCnt = points.length;
		int counter = 0;
		int xinters;
		int[] p1,p2;

		p1 = points[0];
		int i=1;
		for ( i=1; i<pointCnt;i++) {
			// A positive limit tests only edges ending before that index, which gives a partial
			// polygon test.
			if (stopAfterMaxPoint != -1 && i >= stopAfterMaxPoint) break;
			p2 = points[i % pointCnt];
			// Ray casting: counts edges crossed by a ray going right from the point; an odd count
			// means inside.
			if (y > Math.min(p1[1],p2[1])){
				if (y <= Math.max(p1[1],p2[1])){
					if (x <= Math.max(p1[0],p2[0])){
						// Horizontal edges are skipped, which also avoids dividing by zero below.
						if (p1[1] != p2[1]){
							// Integer division rounds the crossing toward zero, so points within
							// one unit of a slanted edge may be judged either way.
							xinters = (y-p1[1])*(p2[0]-p1[0])/(p2[1]-p1[1])+p1[0];
							if ((p1[0] == p2[0]) || (x <= xinters)){
								counter++;
							}
						}
					}
				}
			}
			p1 = p2;
		}

		return (counter % 2 != 0);
	}

	/**
	 * Accessor for points.
	 * @return
	 */
	public int[][] getPoints() {
		return points;
	}
	
	/**
	 * override to string.
	 */
	public String toString() {
		if (points == null) return "LatLongViewBounds[]";
		StringBuffer b = new StringBuffer("LatLongViewBounds[");
		for (int[] p  : this.points) {
			// The closing bracket is never appended, so the output ends with a trailing comma.
			b.append("x=").append(p[0]).append(", y=").append(p[1]).append(",");
		}
		return b.toString();
	}

}
