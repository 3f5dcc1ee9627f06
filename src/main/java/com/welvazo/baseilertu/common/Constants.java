package com.welvazo.baseilertu.common;

import com.welvazo.baseilertu.BuildConfig;

public class Constants {

	public static final String DEVICE_VERSION = BuildConfig.VERSION_NAME;

	/**
	 * The v3 request: 1 appId, 2 method, 3 device id, 4 user name, 5 password, 6 language,
	 * 7 country, 8 last updated date, 9 filter.
	 */
	public static final String MSG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<lertParams type=\"%2$s\">"
			+ "<common>"
			+ "<device><deviceType>ad</deviceType><deviceId>%3$s</deviceId><currentVersion>" + DEVICE_VERSION + "</currentVersion></device>"
			+ "<authen><username>%4$s</username><password>%5$s</password></authen>"
			+ "<lastedUpdateDate>%8$s</lastedUpdateDate>"
			+ "<appId>%1$s</appId>"
			+ "<language>%6$s</language>"
			+ "<country>%7$s</country>"
			+ "</common>"
			+ "%9$s"
			+ "</lertParams>";

	/**
	 * The older request: 1 method, 2 device id, 3 user name, 4 password, 5 language, 6 country,
	 * 7 last updated date, 8 appId, 9 filter.
	 */
	public static final String OLD_MSG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<lertParams type=\"%1$s\">"
			+ "<common>"
			+ "<device><deviceType>ad</deviceType><deviceId>%2$s</deviceId><currentVersion>" + DEVICE_VERSION + "</currentVersion></device>"
			+ "<authen><username>%3$s</username><password>%4$s</password></authen>"
			+ "<lastedUpdateDate>%7$s</lastedUpdateDate>"
			+ "<appId>%8$s</appId>"
			+ "<language>%5$s</language>"
			+ "<country>%6$s</country>"
			+ "</common>"
			+ "%9$s"
			+ "</lertParams>";
}
