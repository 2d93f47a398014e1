/*
 * Resolves a picked URI to a filesystem path: a file: URI gives its path directly, and anything
 * else is looked up through the content resolver's DATA column.
 */
package com.zenberia.egomoney.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathUtil {

	/** The file path behind a picked URI, or null when there is none. */
	public static String getRealPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty result gives null, and the finally closes the cursor whether a value is
			// returned or an exception is thrown.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
		} finally {
			cursor.close();
		}
	}
}
