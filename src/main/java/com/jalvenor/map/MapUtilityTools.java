/*
 * Static helpers over the system location service: one reads whether the GPS provider is enabled,
 * the other opens the location settings screen from any Context passed in.
 */
package com.jalvenor.map;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class MapUtilityTools {
	/** Whether the GPS provider is on. */
	public static boolean isGpsLocationOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Opens the system's location settings. */
	public static void switchToSystemLocationSetWindow(Context context) {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
