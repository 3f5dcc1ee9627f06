/*
 * Holds the two custom permission names declared under the app package as string constants,
 * grouped in a nested class.
 */
package com.welvazo.baseilertu;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.welvazo.aunjaiilu.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.welvazo.aunjaiilu.permission.MAPS_RECEIVE";
	}
}
