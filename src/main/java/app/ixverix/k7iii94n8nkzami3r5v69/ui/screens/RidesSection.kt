/*
 * Shows a driver's ride on a map with ETA text and a button that hands the destination to an
 * external maps app, and lists offer and active ride cards from a DriverState. DriverRideMap polls
 * DriverLocation into a remembered state, derives the current target from the ride status, and
 * passes both to ExpandableMap and RideMap.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.TripOrigin
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverLocation
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.ExpandableMap
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.MapSetup
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pt
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.RideMap
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SecondaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SectionLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.TripPreviewMap
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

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
    val toPickup = pickupPt != null && (toRider || dropoffPt == null)
    val target = if (toPickup) pickupPt else dropoffPt
    val targetLabel = if (toPickup) ride.pickup else ride.dropoff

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
        SecondaryButton(
            if (toPickup) "Open in maps: pickup" else "Open in maps: drop-off",
            remember(targetLabel, tapTo, ctx) {
                {
                    // A blank place name becomes "Izziii" so the geo query always has a label, and
                    // it is encoded so it can't break the URI.
                    val label = Uri.encode(targetLabel.ifBlank { "Izziii" })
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

/*
 * Renders the driver's requests and recent-rides area from a DriverState snapshot and the online
 * flag. A waiting card appears under the always-shown "Requests" label only when there are no
 * offers and no active rides, with its wording switched by online. The recent list forwards onRide
 * unchanged to each RecentRow, and the Clear button calls onClearRecent.
 */
/**
 * Shows the ride request status and the driver's recent rides.
 */
@Composable
fun RidesSection(
    state: DriverState,
    online: Boolean,
    onRide: (String, String, String, String) -> Unit,
    onClearRecent: () -> Unit = {}
) {

    SectionLabel("Requests")
    // Both lists must be empty for the card to show; if either has entries, this function adds
    // nothing further under the label.
    if (state.offers.isEmpty() && state.active.isEmpty()) {
        SurfaceCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The null content description marks the icon as decorative; its tint alone
                // signals online (green) versus offline (muted).
                Icon(Icons.Filled.NotificationsActive, null, tint = if (online) Izz.green else Izz.muted)
                Spacer(Modifier.width(10.dp))
                Text(
                    if (online) "Waiting for ride requests" else "Go online to receive requests",
                    fontWeight = FontWeight.SemiBold
                )
            }
            VSpace(6)
            Text(
                if (online) "Riders connected through your QR card book you in the Izziii Rider app. Keep Izziii open and your phone will ring when a request arrives." else "Scheduled requests from your riders still arrive here. Go online to take rides now.",
                color = Izz.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // With an empty recent list the header, Clear button and column are all skipped.
    if (state.recent.isNotEmpty()) {
        VSpace(4)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // weight(1f) lets the label take the leftover row width, pushing Clear to the trailing
            // edge.
            SectionLabel("Recent rides", modifier = Modifier.weight(1f))
            // onClearRecent defaults to an empty lambda, so Clear does nothing unless the caller
            // passes a handler.
            TextButton(onClick = onClearRecent) { Text("Clear") }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            state.recent.forEach { RecentRow(it, onRide) }
        }
    }
}

/*
 * Renders a time-limited ride offer card where a driver can accept or decline, with a live
 * countdown. OfferCard parses the offer's expiry once and records when the card first showed this
 * ride. It then re-reads the clock every half second, so the remaining seconds, the progress bar
 * and the accept button's enabled state all recompute. Both actions go through the single onRide
 * callback in OfferCardContent, passing the ride id, the action string "accept" or "decline",
 * "cash" and an empty string.
 */
/**
 * The busy flag disables the accept button while it is true.
 */
@Composable
private fun OfferCard(
    ride: DriverRide,
    busy: Boolean,
    onRide: (String, String, String, String) -> Unit,
) {
    val expiresAtMs = remember(ride.offerExpiresAt) {
        // An expiry that fails to parse becomes 0, so remainingSec is 0 at once and accept stays
        // disabled from the start.
        Dates.parseIso(ride.offerExpiresAt)?.time ?: 0L
    }
    // The start is keyed on ride.id, so recomposition keeps it and only a new ride resets it. The
    // bar therefore measures the window from when this card first appeared, not from when the
    // offer was created.
    val startedAtMs = remember(ride.id) { System.currentTimeMillis() }

    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the clock so the countdown and progress bar stay current.
    LaunchedEffect(expiresAtMs) {
        // The loop only ends when the effect leaves composition or expiresAtMs changes, which
        // cancels it and starts a new one.
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(500)
        }
    }

    // Integer division truncates, so 61,900 ms left gives 61 seconds.
    val remainingSec = max(0L, (expiresAtMs - nowMs) / 1000)
    // Clamping to at least 1 avoids dividing by zero when the expiry is at or before the start
    // time.
    val totalMs = max(1L, expiresAtMs - startedAtMs)
    // For example, a 30,000 ms window with 12,000 ms left gives 0.4. An expired or unparsed offer
    // gives 0.
    val progress = (max(0L, expiresAtMs - nowMs).toFloat() / totalMs).coerceIn(0f, 1f)

    val startDate = Dates.parseIso(ride.scheduledAt)

    SurfaceCard(
        Modifier.animateContentSize(),
        Izz.brand,
    ) {
        OfferCardContent(ride, remainingSec, startDate, progress, onRide, enabled = !busy && remainingSec > 0)
    }
}

/*
 * Builds the body of a timed ride-offer card. A header shows the request kind, the rider and a
 * countdown, followed by a progress bar, an optional schedule pill, a map preview, the route and
 * the fees. Decline and Accept buttons report the choice through onDecision.
 */
/**
 * The children are emitted one after another with no wrapping container, so the caller's layout
 * stacks them.
 */
@Composable
private fun OfferCardContent(
    ride: DriverRide,
    seconds: Long,
    date: Date?,
    progress: Float,
    onDecision: (String, String, String, String) -> Unit,
    enabled: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The overflow flag switches the label to mark a request that came from another
            // driver's rider.
            Text(
                if (ride.overflow) "Request from another driver's rider" else "New ride request",
                style = MaterialTheme.typography.labelLarge,
                color = Izz.brand,
                fontWeight = FontWeight.Bold,
            )
            Text(ride.riderName.ifBlank { "Rider" }, style = MaterialTheme.typography.headlineSmall)
        }
        // Seconds at 60 or more render as minutes plus unpadded seconds, so 75 shows "1m 15s" and
        // 65 shows "1m 5s". At 10 seconds or fewer the pill turns red.
        Pill("${if (seconds >= 60) "${seconds / 60}m ${seconds % 60}" else "$seconds"}s", if (seconds <= 10) Izz.red else Izz.brand)
    }
    VSpace(10)
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(CircleShape),
        color = Izz.brand,
        trackColor = Izz.outline,
    )
    VSpace(12)
    // The date parameter only decides whether the pill appears. The clock time comes from
    // ride.scheduledAt.
    if (date != null) {
        Pill("Scheduled · ${Dates.pretty(date)} ${timeOf(ride.scheduledAt)}", Izz.green)
        VSpace(10)
    }
    TripPreviewMap(ride.pickupAt, ride.dropoffAt)
    // The gap is added only when the map has at least one endpoint.
    if (ride.pickupAt != null || ride.dropoffAt != null) {
        VSpace(10)
    }
    Route(ride)
    FeeLines(ride.fees, ride.fare)
    VSpace(14)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Only Accept receives the enabled flag, so Decline stays clickable. Weights of 1 and 1.6
        // give Accept about 62% of the row (1.6 / 2.6).
        SecondaryButton("Decline", { onDecision(ride.id, "decline", "cash", "") }, Modifier.weight(1f))
        PrimaryButton(
            "Accept ${Fare.money(ride.fare)}",
            { onDecision(ride.id, "accept", "cash", "") },
            Modifier.weight(1.6f),
            enabled = enabled,
            icon = Icons.Filled.Check,
            color = Izz.green,
        )
    }
}

/*
 * Renders the card for a driver's active ride. It picks a status label and accent colour from the
 * ride status, keeps the chosen payment coin in saveable state, and passes both to
 * ActiveCardContent inside a bordered card. selectedCoin reads the current coin back out of that
 * state.
 */
@Composable
private fun ActiveCard(ride: DriverRide, busy: Boolean, onRide: (String, String, String, String) -> Unit) {
    val context = LocalContext.current
    // The chosen coin starts from the payment check, else from what the rider paid, else "cash".
    val coinState: MutableState<String> = rememberSaveable(
        ride.id,
        ride.riderPaid,
        ride.payCheck?.coin,
    ) {
        // This reruns whenever any of the three keys above changes, which drops the driver's
        // earlier pick.
        mutableStateOf(ride.payCheck?.coin ?: ride.riderPaid.ifBlank { "cash" })
    }
    // An accepted ride with a non-blank scheduledAt shows "Booked". Any status other than accepted
    // or arrived falls through to the in-car label.
    val (label, tone) = when (ride.status) {
        "accepted" -> (if (ride.scheduledAt.isNotBlank()) "Booked" else "On your way to pickup") to Izz.green
        "arrived" -> "Waiting at pickup" to Izz.brand
        else -> "Rider is in the car" to Izz.green
    }
    SurfaceCard(modifier = Modifier.animateContentSize(), borderColor = tone.copy(alpha = 0.7f)) {
        ActiveCardContent(ride, onRide, busy, coinState, context, label, tone, this)
    }
}

private fun selectedCoin(coin: MutableState<String>): String {
    return coin.value
}

/*
 * Renders one driver's active-ride card: rider name, schedule, a dial button, payment status,
 * route, map, fees and notes, then controls that depend on the ride's status, as the content of
 * ActiveCard's card. Every button reports through the single onRide callback, passing the ride id,
 * a verb ("arrived", "start", "complete", "cancel"), a payment key and an empty fourth string. The
 * chosen payment key is ActiveCard's coinState, read only when the "complete" action is sent.
 */
/**
 * `label` and `color` come from the caller and style the heading line; the card itself never
 * changes the ride, it only calls `onRide`.
 */
@Composable
private fun ActiveCardContent(
    ride: DriverRide,
    onRide: (String, String, String, String) -> Unit,
    busy: Boolean,
    coinState: MutableState<String>,
    // Read by the caller during composition, because the click lambdas below, which start the
    // dialer and show the Toast, cannot read `LocalContext` themselves.
    context: Context,
    label: String,
    color: Color,
    scope: ColumnScope,
) {
    // Payment method the driver records when completing the trip
    var payment by coinState
    with(scope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                // A blank rider name falls back to "Rider".
                Text(ride.riderName.ifBlank { "Rider" }, style = MaterialTheme.typography.headlineSmall)
                // The schedule line appears only when `scheduledAt` is non-blank; the same raw
                // string is parsed for the date and also passed to `timeOf`.
                if (ride.scheduledAt.isNotBlank()) Text(
                    Dates.pretty(Dates.parseIso(ride.scheduledAt)) + " " + timeOf(ride.scheduledAt),
                    color = Izz.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (ride.riderMobile.isNotBlank()) IconButton(
                onClick = {
                    val cleaned = ride.riderMobile.replace(Regex("[^0-9+]"), "")
                    val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned"))
                    runCatching { context.startActivity(call) }.onFailure {
                        Toast.makeText(context, "This app needs the Phone permission to dial. Allow it from the permission banner, then try again.", Toast.LENGTH_LONG).show()
                    }
                },
                modifier = Modifier.size(48.dp).clip(CircleShape).background(Izz.green),
            ) { RiderCallIcon() }
        }
        // A non-null `payCheck` takes precedence, and the rider's own payment claim below is shown
        // only when it is absent.
        if (ride.payCheck != null) { VSpace(8); PayCheckPill(ride) }
        if (ride.payCheck == null && ride.riderPaid.isNotBlank()) {
            VSpace(8)
            // Any key not listed here, including "cash" and "other", is shown as "Cash".
            val how = when (ride.riderPaid) {
                "mpesa" -> "Airtel Money"
                "mixx" -> "TNM Mpamba"
                "payLink" -> "Payment link"
                else -> "Cash"
            }
            Pill("Rider says they paid · $how", Izz.green)
        }
        VSpace(12)
        Route(ride)
        // The map is shown only when at least one of `pickupAt` or `dropoffAt` is set.
        if (ride.pickupAt != null || ride.dropoffAt != null) { VSpace(12); DriverRideMap(ride) }
        if (ride.market) { VSpace(8); Pill("Open Market · agreed price ${Fare.money(ride.fare)}", Izz.brand) }
        FeeLines(ride.fees, ride.fare)
        if (ride.notes.isNotBlank()) { VSpace(8); Text("Note: ${ride.notes}", color = Izz.muted, style = MaterialTheme.typography.bodySmall) }

        VSpace(14)
        // Statuses other than these three get no primary button.
        when (ride.status) {
            "accepted" -> PrimaryButton("I have arrived", { onRide(ride.id, "arrived", "", "") }, loading = busy)
            "arrived" -> PrimaryButton("Start trip", { onRide(ride.id, "start", "", "") }, loading = busy, color = Izz.green)
            "onboard" -> {
                Text("How did they pay?", color = Izz.muted, style = MaterialTheme.typography.bodySmall)
                VSpace(6)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The first value of each pair is the key sent with "complete"; only the
                    // highlighted chip's key is stored, so exactly one option is selected at a
                    // time.
                    listOf("cash" to "Cash", "mpesa" to "Airtel Money", "mixx" to "TNM Mpamba", "payLink" to "Payment link", "other" to "Other").forEach { (key, name) ->
                        FilterChip(
                            selected = payment == key,
                            onClick = { payment = key },
                            label = { Text(name) },
                            colors = FilterChipDefaults.filterChipColors(containerColor = Izz.surface2, labelColor = Izz.text, selectedContainerColor = Izz.brand, selectedLabelColor = Izz.bg),
                        )
                    }
                }
                VSpace(10)
                // Sends whatever payment key is selected at the moment of the tap.
                PrimaryButton("Complete · ${Fare.money(ride.fare)}", { onRide(ride.id, "complete", selectedCoin(coinState), "") }, loading = busy, color = Izz.green)
            }
        }
        // Cancelling is offered only before the trip starts; once the rider is "onboard" the
        // button disappears.
        if (ride.status == "accepted" || ride.status == "arrived") {
            TextButton(onClick = { onRide(ride.id, "cancel", "", "") }, modifier = Modifier.fillMaxWidth()) {
                Text("Cancel ride", color = Izz.red, fontWeight = FontWeight.Bold)
            }
        }
        // The flag link is shown for every status, after the other controls.
        FlagRiderLink(ride, onRide)
    }
}

/*
 * Draws a driver's ride cards: ActiveCard for the trip in progress and RecentRow for a past trip.
 * Both send driver actions up through one onRide callback with four strings. In ActiveCard's own
 * calls these are the ride id, an action name, a payment method and an empty string. ActiveCard's
 * only local state is the chosen payment method, kept per ride id. Its ride.status decides which
 * single action button appears. The Navigate and Call buttons leave the app through the Context
 * passed in.
 */
// ---------------- Active ride ----------------

@Composable
private fun ActiveCard(
    ride: DriverRide,
    onRide: (String, String, String, String) -> Unit,
    ctx: Context
) {
    // Payment method the driver picks before completing the trip.
    var payment by remember(ride.id) { mutableStateOf("cash") }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Izz.surface),
        border = BorderStroke(1.dp, Izz.outline),
        shape = RoundedCornerShape(22.dp)
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Ride in progress",
                color = Izz.brand,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The avatar gets riderName as it is, even when blank, while the name text below
                // falls back to "Rider".
                InitialsAvatar(ride.riderName, size = 46.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives this column all width the avatar and fare leave over, so the
                // fare sits at the row's right end.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = ride.riderName.ifBlank { "Rider" },
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = ride.service.ifBlank { "Ride" },
                        color = Izz.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Fare is formatted by Fare.money, the same call RecentRow uses for completed
                // rides, so both cards show amounts alike.
                Text(
                    text = Fare.money(ride.fare),
                    color = Izz.brand,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // Navigate + call by phone
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // openNavigation gets only the Context from this call, no pickup or drop-off data
                // from the ride.
                OutlinedButton(
                    onClick = { openNavigation(ctx) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Navigation,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Navigate")
                }
                // Both buttons carry weight 1f, so they split the row's width equally.
                OutlinedButton(
                    onClick = {
                        runCatching {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call. runCatching swallows any exception from
                            // startActivity, such as when no app handles the intent, so a failed
                            // tap does nothing instead of crashing.
                            ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${ride.riderMobile}")))
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Phone,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Call")
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Pickup is listed above drop-off, each tagged by its Point kind.
                PointRow(Point.Pick, ride.pickup)
                PointRow(Point.Drop, ride.dropoff)
            }
            // Status picks exactly one primary button. "arrived" sends action "arrived". "ongoing"
            // sends "complete" with the chosen payment. Every other status, including empty or
            // unknown ones, falls to the else branch and sends "start". For example, status
            // "ongoing" with the M-Pesa chip picked gives onRide(id, "complete", "mpesa", "").
            when (ride.status) {
                "arrived" -> {
                    Text(
                        "Customer is waiting.",
                        color = Izz.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Outside the complete action, the payment argument is the fixed string
                    // "cash", not the chip choice.
                    Button(
                        onClick = { onRide(ride.id, "arrived", "cash", "") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Izz.brand)
                    ) { Text("Arrived — start trip", fontWeight = FontWeight.Bold) }
                }
                "ongoing" -> {
                    Text(
                        "How did the rider pay?",
                        color = Izz.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The first item of each pair is the value stored in payment and sent to
                        // onRide; the second is only the chip label. Selection is an equality test
                        // against payment, so at most one chip shows as selected.
                        listOf(
                            "cash" to "Cash",
                            "card" to "Card",
                            "mpesa" to "M-Pesa",
                            "wallet" to "Wallet"
                        ).forEach { (id, label) ->
                            FilterChip(
                                selected = payment == id,
                                onClick = { payment = id },
                                label = { Text(label) }
                            )
                        }
                    }
                    // If the driver never touches a chip, this sends the remembered default,
                    // "cash".
                    Button(
                        onClick = { onRide(ride.id, "complete", payment, "") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Izz.green)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Complete trip", fontWeight = FontWeight.Bold)
                    }
                }
                else -> {
                    Text(
                        "Heading to pickup…",
                        color = Izz.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Button(
                        onClick = { onRide(ride.id, "start", "cash", "") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Izz.brand)
                    ) { Text("I've arrived", fontWeight = FontWeight.Bold) }
                }
            }
            // Cancel is offered under every status branch, and it too sends the fixed "cash"
            // payment value.
            OutlinedButton(
                onClick = { onRide(ride.id, "cancel", "cash", "") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Izz.red)
            ) { Text("Cancel ride") }
        }
    }
}

// ---------------- Recent row ----------------

@Composable
private fun RecentRow(ride: DriverRide, onRide: (String, String, String, String) -> Unit) {
    // Clipping comes before background so the fill follows the rounded corners. The border uses
    // the same 18dp shape. Padding is applied last, so the content sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Izz.surface)
            .border(1.dp, Izz.outline, RoundedCornerShape(18.dp))
            .padding(14.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = ride.riderName.ifBlank { "Rider" },
                    fontWeight = FontWeight.SemiBold
                )
                // substringBefore(",") keeps only the text before the first comma, or the whole
                // string when there is none. For example, "Westlands, Nairobi" and "Kilimani,
                // Nairobi" show as "Westlands → Kilimani". maxLines and Ellipsis cut longer routes
                // to one line.
                Text(
                    text = ride.pickup.substringBefore(",") + " → " + ride.dropoff.substringBefore(","),
                    color = Izz.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Only the exact status "completed" shows the fare. Every other status, whatever its
            // value, is labelled "Cancelled".
            if (ride.status == "completed") {
                Text(
                    text = Fare.money(ride.fare),
                    color = Izz.brand,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Pill(text = "Cancelled", tint = Izz.muted)
            }
        }
        // Pay check status is shown only when the ride has one.
        if (ride.payCheck != null) {
            VSpace(8)
            PayCheckPill(ride)
        }
        // The flag link is added under every ride whatever its status, and it gets the same onRide
        // callback, so any action it reports goes up the same path as ActiveCard's.
        FlagRiderLink(ride, onRide)
    }
}

/*
 * Shows a dialog in which the user writes a report of up to 500 characters and sends it through a
 * callback. The typed text lives in saveable state inside the dialog; the Send button is enabled
 * only once the trimmed text reaches 10 characters, and the callback then gets that trimmed text.
 * The caller owns visibility: the dialog never closes itself after sending or cancelling.
 */
@Composable
private fun FlagDialog(title: String, onDismiss: () -> Unit, onSend: (String) -> Unit) {
    // Typed text is kept across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // Validity is judged on trimmed text, so padding can't fake the minimum: "   hi there   "
    // trims to 8 characters and stays disabled.
    val ok = text.trim().length >= 10
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Izz.surface,
        confirmButton = {
            TextButton(onClick = { onSend(text.trim()) }, enabled = ok) {
                Text("Send report", color = if (ok) Izz.red else Izz.muted, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = Izz.muted) } },
        title = { Text(title) },
        text = {
            Column {
                Text("Tell the Izziii team what happened. The rider does not see this. If you are in danger, call 112.",
                    color = Izz.muted)
                VSpace(12)
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= 500) text = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("What happened? (min 10 characters)") },
                    minLines = 4,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Izz.red, unfocusedBorderColor = Izz.outline, cursorColor = Izz.red,
                    )
                )
                VSpace(6)
                // Once valid, show the length against the 500 limit; otherwise show
                // how far the trimmed text is from the 10-character minimum.
                Text(
                    if (ok) "${text.length}/500" else "At least 10 characters (${text.trim().length}/10)",
                    color = if (ok) Izz.muted else Izz.brand,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    )
}

/*
 * Draws a ride's route card: pickup and dropoff addresses, then distance and duration on the left
 * with the fare on the right. Also turns ISO timestamps into clock times, returning an empty
 * string when a timestamp cannot be parsed.
 */
// Pickup and dropoff lines, followed by distance, duration and fare.
@Composable
private fun Route(ride: DriverRide) {
    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after background so the 14dp inset sits inside the coloured area.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Izz.surface2).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description makes screen readers skip the icon; the brand tint marks
            // pickup and the green tint marks dropoff.
            Icon(Icons.Filled.TripOrigin, null, Modifier.size(16.dp), tint = Izz.brand)
            Spacer(Modifier.width(10.dp))
            // Capped at two lines with an ellipsis, so a long address cannot make the card grow
            // taller.
            Text(ride.pickup, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        VSpace(8)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Place, null, Modifier.size(16.dp), tint = Izz.green)
            Spacer(Modifier.width(10.dp))
            Text(ride.dropoff, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        VSpace(10)
        Row(verticalAlignment = Alignment.Top) {
            // Distance is rounded to one decimal, so 12.34 shows as 12.3, while toInt truncates
            // minutes, so 17.9 shows as 17.
            Text(
                "${"%.1f".format(ride.km)} km · ${ride.minutes.toInt()} min",
                Modifier.weight(1f),
                color = Izz.muted,
            )
            Text(Fare.money(ride.fare), color = Izz.brand, fontWeight = FontWeight.Bold)
        }
    }
}

// Clock time of an ISO timestamp, or an empty string when it cannot be parsed.
private fun timeOf(iso: String): String =
    Dates.parseIso(iso)?.let { SimpleDateFormat("h:mm a", Locale("en", "MW")).format(it) } ?: ""

/*
 * Draws two small pieces of a ride card: a payment-status pill that opens the payment's link when
 * tapped, and a report-rider control. The pill picks its wording and color from the ride's
 * payCheck. The report control keeps a local flag that opens FlagDialog. Submitting the dialog
 * passes the reason to the caller's onRide callback as a "flag" action.
 */
@Composable
private fun PayCheckPill(ride: DriverRide) {
    // With no payCheck the composable returns at once and draws nothing.
    val pc = ride.payCheck ?: return
    val ctx = LocalContext.current
    val coin = pc.coin.uppercase()
    val label: String
    val color: Color
    // The branch order sets priority: a shortfall wins even when status is "confirmed". For
    // example, shortAud 5.0 with status "confirmed" still gives a red "missing" label. Only a zero
    // or negative shortfall reaches the status check. Any status other than "confirmed" shows the
    // brand-colored "confirming" text.
    when {
        pc.shortAud > 0.0 -> {
            label = "$coin received · ${Fare.money(pc.shortAud)} missing"; color = Izz.red
        }

        pc.status == "confirmed" -> {
            label = "$coin received · confirmed"; color = Izz.green
        }

        else -> {
            label = "$coin payment seen · confirming"; color = Izz.brand
        }
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .clickable {
                // runCatching swallows any exception from starting the activity, such as no app
                // being able to view the link, so a tap cannot crash the screen.
                runCatching {
                    ctx.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(pc.url)
                        )
                    )
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) { Pill(text = "$label  ↗", tint = color) }
}

/**
 * Tap target to report the rider. Once the ride is flagged it shows a muted
 * "reported, thank you" line instead of the button.
 */
@Composable
private fun FlagRiderLink(
    ride: DriverRide,
    onRide: (id: String, action: String, payMethod: String, disputeReason: String) -> Unit,
) {
    // remember keeps the dialog's open state across recompositions. It starts closed again
    // whenever this composable re-enters the composition.
    var showReport by remember { mutableStateOf(false) }
    if (ride.flagged) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Flag,
                null,
                tint = Izz.muted,
                modifier = Modifier.size(14.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Reported, thank you. The Izziii team has your report.",
                style = MaterialTheme.typography.bodySmall,
                color = Izz.muted
            )
        }
    } else {
        TextButton(
            onClick = { showReport = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Report rider", style = MaterialTheme.typography.bodySmall, color = Izz.muted)
        }
    }

    if (showReport) {
        // A blank name, including one of only spaces, falls back to the generic "this rider" in
        // the dialog title.
        val name = if (ride.riderName.isBlank()) "this rider" else ride.riderName
        FlagDialog(
            "Report $name",
            { showReport = false },
            { reason ->
                onRide(ride.id, "flag", "cash", reason)
                // Closing comes after the callback. The flagged line replaces the button only once
                // the caller supplies a ride whose flagged is true.
                showReport = false
            },
        )
    }
}
/*
 * Small parts the ride cards share: the fee lines under a route, the dial button's icon, the
 * rider's initials avatar, a pickup or drop-off row, and a plain maps intent for Navigate.
 */
// The platform fee and what the driver keeps, shown only when the ride has a fee.
@Composable
private fun FeeLines(fees: Double, fare: Double) {
    if (fees > 0) {
        VSpace(8)
        listOf("Izziii fee" to Fare.money(fees), "You keep" to Fare.money(fare - fees)).forEach { (label, amount) ->
            Row(Modifier.fillMaxWidth()) {
                Text(label, Modifier.weight(1f), color = Izz.muted, style = MaterialTheme.typography.bodySmall)
                Text(amount, color = Izz.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun RiderCallIcon() {
    Icon(Icons.Filled.Call, contentDescription = "Call rider", tint = Izz.bg)
}

// A circle with the first letters of up to two words of the name.
@Composable
private fun InitialsAvatar(name: String, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Izz.surface2), contentAlignment = Alignment.Center) {
        Text(
            name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            color = Izz.brand,
            fontWeight = FontWeight.Bold,
        )
    }
}

private enum class Point { Pick, Drop }

@Composable
private fun PointRow(kind: Point, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (kind == Point.Pick) Icons.Filled.TripOrigin else Icons.Filled.Place,
            null,
            Modifier.size(16.dp),
            tint = if (kind == Point.Pick) Izz.brand else Izz.green,
        )
        Spacer(Modifier.width(10.dp))
        Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

private fun openNavigation(ctx: Context) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="))) }
}
