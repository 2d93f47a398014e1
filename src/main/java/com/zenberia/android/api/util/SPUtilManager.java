package com.zenberia.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The app's default SharedPreferences, which the page's setString/getString share. Taken on each
 * call: activities build this before their Context is attached.
 */
public class SPUtilManager {

	Context context;

	public SPUtilManager(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Map<String, ?> getAll() {
		return preferences().getAll();
	}

	public String getValue(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}

	public void setValue(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}
}
