package com.zalralor.helpers;

import android.os.Build;

public class Versions {

	/* API level history:
	 * --------------------------
	 * code	version
	 * --------------------------
	 *	1	base (1.0)
	 *	2	Update 1 (1.1)
	 *	3	Cupcake (1.5)
	 *	4	Donut (1.6)
 	 *  5	Eclair (2.0)
	 *  6	Eclair (2.0.1)
	 *	7	Eclair (2.1)
	 *	8	Froyo (2.2.x)
	 *	9	Gingerbread (2.3-2.3.2)
	 *	10	Gingerbread (2.3.3-2.3.7)
	 *	11	Honeycomb (3.0)
	 *	12	Honeycomb (3.1)
	 *	13	Honeycomb (3.2)
	 *	14	Ice Cream Sandwich (4.0-4.0.2)
	 *	15	Ice Cream Sandwich (4.0.3-4.0.4)
	 *	16	Jellybean (4.1.x)
	 *	17	JellyBean (4.2.x)
	 *
	 */
	public static int get() {
		// This is the runtime API level of the device, not the build target.
		return Build.VERSION.SDK_INT;
	}

	public static boolean minFroyo() {
		return get() >= Build.VERSION_CODES.FROYO;
	}

	public static boolean minHoneycomb() {
		return get() >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * This is the exact complement of minHoneycomb.
	 */
	public static boolean preHoneycomb() {
		return get() < Build.VERSION_CODES.HONEYCOMB;
	}

}
