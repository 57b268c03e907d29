package app.ixverix.k7iii94n8nkzami3r5v69.ui.components

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * OpenStreetMap map (osmdroid) showing the route along the roads, plus
 * pickup, drop-off and an optional car marker.
 */
@Composable
fun RideMap(
    pickup: Pt?,
    dropoff: Pt?,
    modifier: Modifier = Modifier,
    car: Pt? = null,
    carHeading: Double = 0.0,
    /** Endpoints for the driven-road route. Default to pickup→dropoff; during a
     *  trip pass the driver→dropoff leg instead, so the line matches where they
     *  are. */
    routeFrom: Pt? = pickup,
    routeTo: Pt? = dropoff,
    interactive: Boolean = false,
    brand: Int = 0xFF0A9CFF.toInt(),
    green: Int = 0xFF3DD68C.toInt(),
) {
    val context = LocalContext.current
    // One-slot holder for the `relevant` list saved at the last camera fit; writing it does not
    // recompose, and it starts null so the first pass with points always fits.
    val zoomed = remember { arrayOfNulls<Any>(1) }

    // Built once per call site; later parameter changes reach the view only through the update
    // lambda below.
    val mapView = remember {
        MapSetup.init(context)
        IzzMapView(context, !interactive).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            setVerticalMapRepetitionEnabled(false)
            minZoomLevel = 4.0
            maxZoomLevel = 19.0
            controller.setZoom(13.0)
            // Starting centre falls back from pickup to dropoff to car to MapSetup.LILONGWE; the
            // update pass usually refits it.
            controller.setCenter((pickup ?: dropoff ?: car ?: MapSetup.LILONGWE).geo)
            overlays.add(CopyrightOverlay(context).apply { setTextSize(9) })
        }
    }

    // The key never changes, so the view is resumed once on entering composition and paused and
    // detached when it leaves.
    DisposableEffect(mapView) {
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onDetach()
        }
    }

    // Driven-road route, fetched out of composition. Keyed on coordinates
    // rounded to 3 decimals (~100 m) so small shifts don't trigger a re-route.
    val fromKey = routeFrom?.let { Pt(kotlin.math.round(it.lat * 1000) / 1000, kotlin.math.round(it.lon * 1000) / 1000) }
    // Example: lat -13.98349 times 1000 is -13983.49, rounds to -13983, giving -13.983.
    val toKey = routeTo?.let { Pt(kotlin.math.round(it.lat * 1000) / 1000, kotlin.math.round(it.lon * 1000) / 1000) }
    var drivenRoute by remember { mutableStateOf(emptyList<Pt>()) }
    // A key change cancels the running fetch and starts a new one with the unrounded endpoints;
    // writing drivenRoute recomposes, and the update lambda reads its current value when it runs.
    LaunchedEffect(fromKey, toKey) {
        drivenRoute = if (routeFrom != null && routeTo != null) Routing.road(routeFrom, routeTo) else emptyList()
    }

    // Inputs whose change re-fits the camera.
    val relevant = listOf(pickup, dropoff, car != null, fromKey == null, drivenRoute.takeIf { car == null })

    // Rebuild overlays + camera outside composition. `relevant` is a new list on
    // every composition, so the update lambda is re-created each time.
    val update: IzzMapView.() -> Unit = remember(interactive, context, brand, pickup, green, dropoff, car, carHeading, zoomed, relevant) {
        {
            // Re-applied on every pass, because the view itself is only built once.
            setLocked(!interactive)
            // Every marker and line is rebuilt from scratch each pass, so removing them here
            // prevents duplicates from piling up.
            overlays.removeAll { it !is CopyrightOverlay }

            // Dark outline under a brand stroke so the route reads clearly on busy maps.
            if (drivenRoute.size >= 2) {
                val outline = 0xCC0B3F66.toInt()
                val outlineLine = Polyline(this).apply {
                    setPoints(drivenRoute.map { it.geo })
                    outlinePaint.color = outline
                    // Example at density 3: the outline is 21 px and the brand line is 12 px,
                    // leaving 4.5 px of outline visible on each side.
                    outlinePaint.strokeWidth = 14f * context.resources.displayMetrics.density / 2f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.strokeJoin = Paint.Join.ROUND
                    setInfoWindow(null)
                }
                val brandLine = Polyline(this).apply {
                    setPoints(drivenRoute.map { it.geo })
                    outlinePaint.color = brand
                    outlinePaint.strokeWidth = 8f * context.resources.displayMetrics.density / 2f
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.strokeJoin = Paint.Join.ROUND
                    setInfoWindow(null)
                }
                overlays.add(0, brandLine)
                overlays.add(0, outlineLine)
            }
            // Pickup dot and car are centred on their point; the drop-off pin sits on its tip.
            pickup?.let { overlays.add(marker(this, it, Pins.dot(context, green), 0.5f)) }
            // Anchor 1.0 puts the bottom edge of the icon on the point.
            dropoff?.let { overlays.add(marker(this, it, Pins.pin(context, brand), 1.0f)) }
            car?.let { overlays.add(marker(this, it, Pins.car(context, brand, carHeading), 0.5f)) }

            // Fit the camera when the relevant inputs change or the live car has
            // left the visible area; zoom is capped at 16.5.
            val carOutside = car != null && width > 0 && !boundingBox.contains(car.geo)
            // List equality means a car that only moves does not refit unless it leaves the view;
            // before layout, width is 0 and the bounding box is not consulted.
            if (zoomed[0] != relevant || carOutside) {
                // With a car present only the markers are fitted; without one, the route points
                // widen the box.
                val points = listOfNotNull(pickup, dropoff, car) + (if (car != null) emptyList() else drivenRoute)
                if (points.isNotEmpty()) {
                    // Saved only when there is something to fit, so a pass with no points leaves
                    // the next pass free to try again.
                    zoomed[0] = relevant
                    fun fit() {
                        // A single point or identical points would give an empty box, so these
                        // centre at a fixed zoom instead.
                        if (points.size == 1 || points.distinct().size == 1) {
                            controller.setZoom(15.5); controller.setCenter(points.first().geo)
                        } else {
                            // Fits without animation, with a 36 dp border converted to pixels.
                            zoomToBoundingBox(
                                BoundingBox.fromGeoPointsSafe(points.map { it.geo }),
                                false,
                                (36 * context.resources.displayMetrics.density).toInt(),
                            )
                            // Keeps points that lie close together from zooming in past 16.5.
                            if (zoomLevelDouble > 16.5) controller.setZoom(16.5)
                        }
                    }
                    // An unlaid-out view has no size to fit against, so the fit waits for the
                    // first layout.
                    if (width > 0 && height > 0) fit() else addOnFirstLayoutListener { _, _, _, _, _ -> fit() }
                }
            }
            invalidate()
        }
    }

    // Update runs after composition and again whenever state it reads, such as drivenRoute,
    // changes.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = update,
    )
}

/**
 * Centres the icon horizontally on the point; the click listener returns true, which consumes taps
 * so the marker's default click handling does not run.
 */
private fun marker(view: IzzMapView, p: Pt, icon: BitmapDrawable, anchorY: Float): Marker {
    val m = Marker(view)
    m.position = p.geo
    m.icon = icon
    m.setAnchor(0.5f, anchorY)
    m.setInfoWindow(null)
    m.setOnMarkerClickListener { _, _ -> true }
    return m
}

/**
 * Map card that opens a full-screen dialog when tapped. The caller supplies
 * the map content and is told whether it is shown expanded.
 */
@Composable
fun ExpandableMap(
    modifier: Modifier = Modifier,
    note: String? = null,
    map: @Composable (mapModifier: Modifier, expanded: Boolean) -> Unit,
) {
    // Only the card tap sets this true; only the dialog's dismiss request and its close button set
    // it false.
    var expanded by remember { mutableStateOf(false) }
    val base = Izz.bg
    val scrim = base.copy(alpha = 0.88f)
    val ink = Izz.text
    Box(modifier = modifier.clickable { expanded = true }, contentAlignment = Alignment.TopStart) {
        // While expanded, the caller's map runs both here and in the dialog, each with its own
        // composition and remembered state.
        map(Modifier.fillMaxSize(), false)
        note?.let {
            Text(it, modifier = Modifier.align(Alignment.TopStart).padding(10.dp)
                .clip(CircleShape).background(scrim).padding(horizontal = 12.dp, vertical = 6.dp),
                color = ink, fontWeight = FontWeight.SemiBold)
        }
        // A plain Box rather than a button, so a tap on the icon falls through to the card's
        // clickable.
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp).size(40.dp)
                .clip(CircleShape).background(scrim),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Fullscreen, contentDescription = "Full screen", tint = ink) }
    }
    if (expanded) {
        // Without the platform width the dialog can span the whole screen, and with
        // decorFitsSystemWindows off its content draws under the system bars, hence the
        // statusBarsPadding on the overlays.
        Dialog(
            onDismissRequest = { expanded = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Box(Modifier.fillMaxSize().background(base), contentAlignment = Alignment.TopStart) {
                map(Modifier.fillMaxSize(), true)
                note?.let {
                    Text(it, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp)
                        .clip(CircleShape).background(scrim).padding(horizontal = 14.dp, vertical = 9.dp),
                        color = ink, fontWeight = FontWeight.SemiBold)
                }
                IconButton(
                    onClick = { expanded = false },
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp)
                        .size(46.dp).clip(CircleShape).background(scrim),
                ) { Icon(Icons.Filled.FullscreenExit, contentDescription = "Close", tint = ink) }
            }
        }
    }
}
