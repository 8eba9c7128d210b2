/*
 * Stateless location checks: whether fine location is granted, whether a provider is on, and a way
 * to send the user to turn location on. Each call reads the current state, and nothing is cached.
 */
package dratabex.fr.ad.mycenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.support.v4.content.ContextCompat

object LocationUtils {

    fun isFineLocationPermissionGranted(context: Context): Boolean {
        // Only fine location counts, so a coarse-only grant returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when a location provider, GPS or network, is on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Sends the user to the location settings, to turn location on.
     */
    fun enableLocation(activity: Activity) {
        // Starts the settings screen and returns at once. The outcome is known only by calling
        // isLocationEnabled again later.
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
