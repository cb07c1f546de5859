/*
 * Supplies the device location for requests only while sharing is switched on and the app holds a
 * location permission. It never requests a fix; it picks the newest cached one across enabled
 * providers.
 */
package ad.elo.androidsdk.internal.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

/**
 * The newest last-known location, while sharing is on and the app holds a location permission.
 */
internal class DeviceGeoLocationProvider(private val context: Context) {
    /**
     * Starts off, so no location is returned until sharing is turned on. Volatile, so the setting
     * is seen across threads.
     */
    @Volatile
    private var sharingEnabled = false

    fun setSharingEnabled(enabled: Boolean) {
        sharingEnabled = enabled
    }

    fun currentGeoLocation(precision: Int?): DeviceGeoLocation? {
        // Either guard returning null means no geo is sent.
        if (!sharingEnabled || !hasLocationPermission()) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val newest = runCatching {
            // Each enabled provider gives its cached fix, and the one with the largest time wins.
            // runCatching turns a SecurityException or other failure into null.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull() ?: return null
        // precision is passed through unchanged; rounding to it is left to whoever builds the
        // request.
        return DeviceGeoLocation(newest.latitude, newest.longitude, precision, OPENRTB_LOCATION_SERVICES)
    }

    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private companion object {
        /** OpenRTB location type 1: GPS or the platform's location services. */
        const val OPENRTB_LOCATION_SERVICES = 1
    }
}
