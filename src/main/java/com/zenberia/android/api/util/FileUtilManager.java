/*
 * Keeps the Context it is built with; it has no other members.
 */
package com.zenberia.android.api.util;

import android.content.Context;

public class FileUtilManager {

	Context context;

	public FileUtilManager(Context context) {
		this.context = context;
	}
}
