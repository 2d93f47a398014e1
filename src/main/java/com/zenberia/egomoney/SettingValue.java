/*
 * Fixed settings: service base URLs and paths, an app key, the preference key names used with
 * SPUtilManager, and the dev flag that turns on WebView debugging. The values are instance fields,
 * so each user creates its own SettingValue.
 */
package com.zenberia.egomoney;

public class SettingValue {
	/**
	 * MainActivity passes this to setWebContentsDebuggingEnabled.
	 */
	public final boolean						dev = false;

	public final String							serviceUrl		= "http://content.example";
	public final String							mgtUrl			= "http://rest.example";
	public final String							pushTokenUrl	= "/putPushToken";
	public final String							deviceInfoUrl	= "/TWOAPPBASE/deviceInfo";

	public final String 						appKey = "EGOMONEY";

	public final String							SP_PUSH_U = "SP_PUSH_U";

	public final String 						PREF_KEY_SERVICE_URL = "SERVICE_URL";
	public final String 						PREF_KEY_MGT_URL = "MGT_URL";

	public final String 						PREF_KEY_PUSH_KEY = "PUSH_KEY";
	public final String 						PREF_KEY_DEVICE_KEY = "DEVICE_KEY";
	public final String 						PREF_KEY_MOBILE_TYPE = "MOBILE_TYPE";
	public final String 						PREF_KEY_APP_VERSION = "APP_VERSION";


}
