/*
 * The driver's position from Android's LocationManager: start asks for updates from the GPS and
 * network providers, and current returns the newest fix seen or the last known one, without
 * waiting.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

object DriverLocation {
    data class Fix(val lat: Double, val lon: Double, val heading: Double)

    private var last: Location? = null
    private var started = false
    private val listener = LocationListener { last = it }
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    fun allowed(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun start(ctx: Context) {
        if (started || !allowed(ctx)) return
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (p in PROVIDERS) {
            runCatching { lm.requestLocationUpdates(p, 5_000L, 10f, listener, Looper.getMainLooper()) }
        }
        started = true
    }

    @SuppressLint("MissingPermission")
    fun current(ctx: Context): Fix? {
        if (!allowed(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = last ?: PROVIDERS.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        return Fix(loc.latitude, loc.longitude, if (loc.hasBearing()) loc.bearing.toDouble() else 0.0)
    }
}
