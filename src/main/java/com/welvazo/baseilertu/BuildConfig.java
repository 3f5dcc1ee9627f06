package com.welvazo.baseilertu;

public final class BuildConfig {

	public static final boolean DEBUG = false;
	
	public static final String APPLICATION_ID = "com.welvazo.aunjaiilu";
	
	public static final String BUILD_TYPE = "release";
	
	public static final String FLAVOR = "aisAunjaiilu";
	
	public static final int VERSION_CODE = 24;
	
	public static final String VERSION_NAME = "1.5";
	
}
