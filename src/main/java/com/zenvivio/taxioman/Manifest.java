/*
 * Declares the app's MAPS_RECEIVE permission name as a string constant.
 */
package com.zenvivio.taxioman;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.zenvivio.taxioman.permission.MAPS_RECEIVE";
	}
}
