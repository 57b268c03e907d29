/*
 * Draws two map cards: a static preview of a trip's pickup and dropoff, and a live card showing
 * the driver's own position. Both pass coordinates to RideMap inside a clipped, bordered box. The
 * live card refreshes its fix by polling the location source every five seconds. A legend over
 * that map changes its icon and text based on whether a fix exists and whether the driver is
 * online.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverLocation
import app.ixverix.k7iii94n8nkzami3r5v69.data.LatLon
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

import kotlinx.coroutines.delay

/** Read-only booking-preview map (pickup → destination). */
@Composable
fun TripPreviewMap(pickupAt: LatLon?, dropoffAt: LatLon?, height: Int = 150) {
    // When neither endpoint is known, nothing is drawn and the card takes no space. With only one
    // endpoint, the missing one is passed as null.
    if (pickupAt == null && dropoffAt == null) return
    RideMap(
        pickup = pickupAt?.let { Pt(it.lat, it.lon) },
        dropoff = dropoffAt?.let { Pt(it.lat, it.lon) },
        modifier = Modifier.fillMaxWidth().height(height.dp).clip(RoundedCornerShape(16.dp)).border(1.dp, Izz.outline, RoundedCornerShape(16.dp)),
    )
}

/** The driver's own live map. */
@Composable
fun HomeMapCard(online: Boolean) {
    val ctx = LocalContext.current
    // Starts with the current fix, so the first frame can show a position before the polling
    // effect has run.
    var fix by remember { mutableStateOf(DriverLocation.current(ctx)) }
    // Keyed on online, so toggling it cancels this loop and starts a new one, which calls start
    // again. The loop never exits by itself; it stops only when cancelled by a key change or when
    // the card leaves composition.
    LaunchedEffect(online) {
        // Without permission, start is skipped but polling still runs and keeps reading whatever
        // fix is available.
        if (DriverLocation.allowed(ctx)) DriverLocation.start(ctx)
        // Poll the latest fix every five seconds
        while (true) { fix = DriverLocation.current(ctx); delay(5_000) }
    }
    // A null fix gives a null me, which selects the location-off icon and prompt in the legend.
    val me = fix?.let { Pt(it.lat, it.lon) }
    Box(
        Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(20.dp)).border(1.dp, Izz.outline, RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a fix, the heading falls back to 0.0.
        RideMap(pickup = null, dropoff = null, car = me, carHeading = fix?.heading ?: 0.0, modifier = Modifier.fillMaxSize())
        // legend
        Row(
            Modifier.align(Alignment.TopStart).padding(10.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xE6101418)).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(if (me != null) Icons.Filled.MyLocation else Icons.Filled.LocationOff, null, Modifier.size(14.dp), tint = if (me != null) Izz.green else Izz.muted)
            Spacer(Modifier.width(6.dp))
            // A fix while online shows the visible-to-riders text, and a fix while offline shows
            // only the map label. With no fix, the location prompt appears whether or not the
            // driver is online.
            Text(
                if (me != null && online) "Your map · riders can see you" else if (me != null) "Your map" else "Turn on location to appear on the map",
                color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
