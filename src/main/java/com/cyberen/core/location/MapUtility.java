package com.cyberen.core.location;

/**
 * Map utility class.
 */
public class MapUtility {

	/**
	 * WGS-84 equatorial radius in metres, used for the Web Mercator projection.
	 */
	private static double EarthRadius = 6378137;
	/**
	 * Web Mercator stops here, where the projected map is square; latitudes beyond this are
	 * clipped.
	 */
	private static double MinLatitude = -85.05112878;
	private static double MaxLatitude = 85.05112878;
	private static double MinLongitude = -180;
	private static double MaxLongitude = 180;
	private static int TileSize = 256;

	/**
	 * Clips a number to the specified minimum and maximum values.
	 * 
	 * @param n The number to clip.
	 * @param minValue Minimum allowable value.
	 * @param maxValue Maximum allowable value.
	 * @return The clipped value.
	 */
	public static double clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/**
	 * Determines the map width and height (in pixels) at a specified level
	 * of detail.
	 * 
	 * @param levelOfDetail Level of detail, from 1 (lowest detail)
	 * to 23 (highest detail).
	 * @return The map width and height in pixels.
	 */
	public static int mapSize(int zm) {
		// A shift, so zm has to stay small: 256 << 23 fits in an int, but zm of 24 or more
		// overflows.
		return TileSize << zm; //256 * 2^zm
	}

	
	public static double distanceBetweenPoints(int[] a, int[] b) {
		// The products are int, so coordinate differences above about 46340 overflow before the
		// square root.
		return Math.sqrt(((b[0]-a[0]) * (b[0]-a[0])) + ((b[1]-a[1]) * (b[1]-a[1])));	
	} 
	
	/**
	 * Determines the ground resolution (in meters per pixel) at a specified
	 * latitude and level of detail.
	 * 
	 * @param latitude Latitude (in degrees) at which to measure the ground
	 * resolution.
	 * @param levelOfDetail Level of detail, from 1 (lowest detail)
	 * to 23 (highest detail).
	 * @return The ground resolution, in meters per pixel.
	 */
	public static double groundResolution(double latitude, int levelOfDetail) {
		latitude = clip(latitude, MinLatitude, MaxLatitude);
		// The equator circumference over the map width, scaled by cos(lat); at zoom 1 on the
		// equator that is 40075016 / 512, about 78271 m per pixel.
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EarthRadius / mapSize(levelOfDetail);
	}

	/**
	 * Determines the map scale at a specified latitude, level of detail,and screen resolution.
	 * 
	 * @param latitude Latitude (in degrees) at which to measure the map scale.
	 * @param levelOfDetail Level of detail, from 1 (lowest detail)to 23 (highest detail).
	 * @param screenDpi Resolution of the screen, in dots per inch.
	 * @return The map scale, expressed as the denominator N of the ratio 1 : N.
	 */
	public static double mapScale(double latitude, int levelOfDetail, int screenDpi) {
		// 0.0254 converts inches to metres, turning metres per pixel into a 1:N ratio.
		return groundResolution(latitude, levelOfDetail) * screenDpi / 0.0254;
	}

	/**
	 * Converts a point from latitude/longitude WGS-84 coordinates
	 * (in degrees) into pixel XY coordinates at a specified level of detail.
	 * 
	 * @param latitude Latitude of the point, in degrees.
	 * @param longitude Longitude of the point, in degrees.
	 * @param levelOfDetail Level of detail, from 1 (lowest detail)
	 * to 23 (highest detail).
	 */
	public static int[] latLongToPixelXY(double latitude, double longitude, int levelOfDetail) {
		latitude = clip(latitude, MinLatitude, MaxLatitude);
		longitude = clip(longitude, MinLongitude, MaxLongitude);

		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// The Mercator y is 0 at the north clip edge, 0.5 at the equator and 1 at the south edge.
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		int mapSize = mapSize(levelOfDetail);
		// Adding 0.5 before the int cast rounds to the nearest pixel; the clip keeps the value
		// within 0 to mapSize-1.
		double pixelX = clip(x * mapSize + 0.5, 0, mapSize - 1);
		double pixelY = clip(y * mapSize + 0.5, 0, mapSize - 1);
		return new int[] {(int)pixelX, (int)pixelY};
	}

	/**
	 * Converts a pixel from pixel XY coordinates at a specified level
	 * of detail into latitude/longitude WGS-84 coordinates (in degrees).
	 * 
	 * @param pixelX X coordinate of the point, in pixels.
	 * @param pixelY Y coordinates of the point, in pixels.
	 * @param levelOfDetail Level of detail, from 1 (lowest detail)to 23 (highest detail).
	 */
	public static double[] pixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail) {
		double mapSize = mapSize(levelOfDetail);
		// x is shifted to -0.5..0.5 so that multiplying by 360 gives -180..180 longitude.
		double x = (clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (clip(pixelY, 0, mapSize - 1) / mapSize);
		double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		double longitude = 360 * x;
		return new double[] {latitude, longitude};
	}

	/**
	 * Converts pixel XY coordinates into tile XY coordinates of the tile
	 * containing the specified pixel.
	 * 
	 * @param pixelX Pixel X coordinate.
	 * @param pixelY Pixel Y coordinate.
	 */
	public static int[] pixelXYToTileXY(int pixelX, int pixelY) {
		// Integer division truncates toward zero, so negative pixels land in tile 0 instead of
		// tile -1.
		return new int[] {pixelX / TileSize, pixelY / TileSize};
	}

	/**
	 * Converts tile XY coordinates into pixel XY coordinates of the upper-left pixel
	 * of the specified tile.
	 * 
	 * @param tileX Tile X coordinate.
	 * @param tileY Tile Y coordinate.
	 */
	public static int[] tileXYToPixelXY(int tileX, int tileY) {
		return new int[] {tileX * TileSize, tileY * TileSize};
	}

}
