/*
 * Static checks of the runtime permissions for location, background location and camera against
 * the given context.
 */
package org.quavilia.taxi42.mobile.driver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionsHelper {
	public static boolean hasBackgroundLocationPermission(Context context) {
		// Background location is a separate permission only from Android 10 (Q); on older versions
		// true is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return true;
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasLocationPermission(Context context) {
		boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// Both coarse and fine must be granted; coarse alone yields false.
		return hasCoarseLocationPermission && hasFineLocationPermission;
	}

	public static boolean hasCameraPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
}
