/*
 * Holds fixed identifier strings for the app and its build variant.
 */
package com.welvazo.baseilertu;

public class AppConstants{
	
	public static final String APP_ID = "aunjai";
	
	public static final String BUILD_VARIANT = "ais_aunjaiilu";
}
