/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zalralor.app_553;

public final class Manifest {

	public static final class permission {
		
		public static final String C2D_MESSAGE = "com.zalralor.app_553.permission.C2D_MESSAGE";
	}
}
