/*
 * Stand-in for TedPermission's PermissionListener (not served at the API the app uses).
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

	void onPermissionGranted();

	void onPermissionDenied(ArrayList<String> deniedPermissions);
}
