/*
 * Holds the map pieces RideMap builds on: the Pt coordinate, an osmdroid map view that can be
 * locked against touch, marker icons drawn as plain shapes, and a road-route lookup. Routing asks
 * an OSRM-style router (base URL from the "izziii.route.url" system property) and falls back to a
 * straight line between the two points on any failure.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** A latitude/longitude pair. */
data class Pt(val lat: Double, val lon: Double) {
    val geo: GeoPoint get() = GeoPoint(lat, lon)
}

/** Map view that ignores touches while locked, so taps reach whatever holds it. */
class IzzMapView(ctx: Context, locked: Boolean) : MapView(ctx) {
    private var lockedNow = locked

    fun setLocked(locked: Boolean) { lockedNow = locked }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean = if (lockedNow) false else super.dispatchTouchEvent(event)
}

/** Marker icons, sized in dp and scaled by the display density. */
object Pins {
    private fun px(ctx: Context, dp: Float) = dp * ctx.resources.displayMetrics.density

    private fun fill(colour: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colour; style = Paint.Style.FILL }

    /** Filled circle with a white ring. */
    fun dot(ctx: Context, colour: Int): BitmapDrawable {
        val s = px(ctx, 18f)
        val bmp = Bitmap.createBitmap(s.toInt(), s.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawCircle(s / 2, s / 2, s / 2, fill(Color.WHITE))
        c.drawCircle(s / 2, s / 2, s / 2 - px(ctx, 3f), fill(colour))
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** Round head over a point at the bottom edge, with a white centre. */
    fun pin(ctx: Context, colour: Int): BitmapDrawable {
        val w = px(ctx, 28f); val h = px(ctx, 38f)
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val r = w / 2
        val tail = Path().apply {
            moveTo(r - r * 0.7f, r + r * 0.5f); lineTo(r, h); lineTo(r + r * 0.7f, r + r * 0.5f); close()
        }
        c.drawPath(tail, fill(colour))
        c.drawCircle(r, r, r, fill(colour))
        c.drawCircle(r, r, r * 0.4f, fill(Color.WHITE))
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** Arrow pointing along heading (degrees clockwise from north), outlined in white. */
    fun car(ctx: Context, colour: Int, heading: Double): BitmapDrawable {
        val s = px(ctx, 30f)
        val bmp = Bitmap.createBitmap(s.toInt(), s.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.rotate(heading.toFloat(), s / 2, s / 2)
        val arrow = Path().apply {
            moveTo(s / 2, s * 0.1f); lineTo(s * 0.85f, s * 0.88f); lineTo(s / 2, s * 0.7f); lineTo(s * 0.15f, s * 0.88f); close()
        }
        c.drawPath(arrow, fill(colour))
        c.drawPath(arrow, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = px(ctx, 2f); strokeJoin = Paint.Join.ROUND
        })
        return BitmapDrawable(ctx.resources, bmp)
    }
}

/** Road routes between two points. */
object Routing {
    /** Points along the driven road from `from` to `to`; a straight line when no route is found. */
    suspend fun road(from: Pt, to: Pt): List<Pt> = withContext(Dispatchers.IO) {
        try {
            val base = System.getProperty("izziii.route.url", "https://router.project-osrm.org")
            val conn = URL("$base/route/v1/driving/${from.lon},${from.lat};${to.lon},${to.lat}?overview=full&geometries=geojson")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 8_000
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            // Coordinates come as [lon, lat] pairs.
            val coords = Json.parseToJsonElement(body).jsonObject["routes"]!!.jsonArray[0]
                .jsonObject["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
            val pts = coords.map { val c = it.jsonArray; Pt(c[1].jsonPrimitive.double, c[0].jsonPrimitive.double) }
            if (pts.size >= 2) pts else listOf(from, to)
        } catch (e: Exception) {
            listOf(from, to)
        }
    }
}
