/*
 * Sets up osmdroid once per process and provides a great-circle distance helper plus two fixed
 * reference points. Call init before osmdroid map views are used; after the first call, the done
 * flag makes later calls return at once.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.components

import android.content.Context

import java.io.File

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.osmdroid.config.Configuration

/**
 * OpenStreetMap (osmdroid) configuration and map helpers.
 */
object MapSetup {
    /** True once the config has been applied. */
    private var done = false

    fun init(ctx: Context) {
        if (done) return
        val app = ctx.applicationContext
        val cfg = Configuration.getInstance()
        // Loads stored settings first so the user agent and paths set below override them.
        cfg.load(app, app.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        cfg.userAgentValue = "RideApp/" + app.packageName + " (+https://rideapp.example)" // no user id
        // Tiles live under the app cache directory.
        val base = File(app.cacheDir, "osmdroid")
        cfg.osmdroidBasePath = base
        cfg.osmdroidTileCache = File(base, "tiles")
        done = true
    }

    /** Reference points: Dar es Salaam and Lilongwe. */
    val DAR = Pt(-6.7924, 39.2083)
    val LILONGWE = Pt(-13.9840, 33.7700)

    /** Great-circle distance between two points, in kilometres. */
    fun km(a: Pt, b: Pt): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        // Haversine term: for two points one degree of latitude apart, dLat is 0.01745 and h is
        // about 7.6e-5.
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        // 6371 km is the mean Earth radius, so the one-degree example gives about 111.2 km.
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
