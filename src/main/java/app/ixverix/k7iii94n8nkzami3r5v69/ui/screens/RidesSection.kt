/*
 * Shows a driver's ride on a map with ETA text and a button that hands the destination to an
 * external maps app, and lists offer and active ride cards from a DriverState. DriverRideMap polls
 * DriverLocation into a remembered state, derives the current target from the ride status, and
 * passes both to ExpandableMap and RideMap.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverLocation
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.ExpandableMap
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.MapSetup
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pt
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.RideMap
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SecondaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Composable
private fun DriverRideMap(ride: DriverRide) {
    val ctx = LocalContext.current
    // Seeded with a synchronous read so a known fix can appear on the first frame; remember keeps
    // this state across recompositions.
    val fix = remember { mutableStateOf(DriverLocation.current(ctx)) }
    // Polls the driver's location every five seconds while this ride is shown.
    LaunchedEffect(ride.id) {
        DriverLocation.start(ctx)
        while (true) {
            fix.value = DriverLocation.current(ctx)
            delay(5_000)
        }
    }
    val pickupPt = ride.pickupAt?.let { Pt(it.lat, it.lon) }
    val dropoffPt = ride.dropoffAt?.let { Pt(it.lat, it.lon) }
    val me = fix.value?.let { Pt(it.lat, it.lon) }

    // Where the driver heads now: the rider before pickup, the destination once on board.
    val toRider = ride.status == "accepted" || ride.status == "arrived"
    // If the preferred point is missing, the other one is used, so target is null only when the
    // ride has neither coordinate.
    val target = if (toRider) pickupPt ?: dropoffPt else dropoffPt ?: pickupPt
    val targetLabel = if (toRider && pickupPt != null) ride.pickup else ride.dropoff

    // No fix gives a prompt; a null target or an "arrived" status gives null text; otherwise an
    // estimate is built.
    val topText = when {
        me == null -> "Turn on location so the rider can see you coming"
        target == null -> null
        ride.status == "arrived" -> null
        else -> {
            // The distance is scaled by 1.3 and converted at 28 km per hour: 2.0 km becomes 2.6
            // km, and 2.6 / 28 × 60 = 5.57, which rounds to 6 min. The floor of 1 keeps very short
            // trips from showing 0 min.
            val km = MapSetup.km(me, target) * 1.3
            val mins = ((km / 28.0) * 60).roundToInt().coerceAtLeast(1)
            // Under 1 km it shows metres, for example 0.42 gives "m 420". Locale.US keeps a dot
            // decimal in "km 2.6".
            val dist = if (km < 1) "m ${(km * 1000).roundToInt()}" else "km ${"%.1f".format(Locale.US, km)}"
            (if (toRider) "To the rider: " else "To the destination: ") + "$dist · $mins min"
        }
    }
    // While there is a fix and the ride isn't "arrived", the map runs from the driver to the
    // target and the drop-off is hidden on the way to the rider. Otherwise it runs from pickup to
    // drop-off.
    ExpandableMap(
        Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(18.dp))
            .border(1.dp, Izz.outline, RoundedCornerShape(18.dp)),
        topText,
    ) { modifier, full ->
        RideMap(
            pickupPt,
            if (toRider && me != null) null else dropoffPt,
            modifier,
            me,
            fix.value?.heading ?: 0.0,
            if (me != null && ride.status != "arrived") me else pickupPt,
            if (me != null && ride.status != "arrived") target else dropoffPt,
            full,
        )
    }
    // The maps button is only shown when there is a target to open.
    target?.let { tapTo ->
        VSpace(8)
        val destName = targetLabel
        SecondaryButton(
            if (toRider) "Open in maps: pickup" else "Open in maps: drop-off",
            remember(destName, tapTo, ctx) {
                {
                    // A blank place name becomes "Izziii" so the geo query always has a label, and
                    // it is encoded so it can't break the URI.
                    val label = Uri.encode(destName.ifBlank { "Izziii" })
                    val geo = Uri.parse(
                        "geo:${tapTo.lat},${tapTo.lon}" +
                            "?q=${tapTo.lat},${tapTo.lon}($label)"
                    )
                    // If no app handles the geo URI, startActivity throws and the OpenStreetMap
                    // web link at zoom 17 is tried instead. If that fails too, the error is
                    // dropped.
                    runCatching {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, geo))
                    }.onFailure {
                        runCatching {
                            ctx.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "https://www.openstreetmap.org/" +
                                            "?mlat=${tapTo.lat}&mlon=${tapTo.lon}" +
                                            "#map=17/${tapTo.lat}/${tapTo.lon}"
                                    ),
                                )
                            )
                        }
                    }
                }
            },
            Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun LiveRides(
    state: DriverState,
    onRide: (String, String, String, String) -> Unit,
    showOffers: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        if (showOffers) {
            // Each card gets true only when its id matches state.acting.
            state.offers.forEach { ride ->
                OfferCard(ride, state.acting == ride.id, onRide)
            }
        }
        // Active rides are listed whether or not showOffers is set, so passing false shows only
        // these.
        state.active.forEach { ride ->
            ActiveCard(ride, state.acting == ride.id, onRide)
        }
    }
}
