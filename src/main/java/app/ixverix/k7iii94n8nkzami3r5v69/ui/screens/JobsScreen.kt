/*
 * Renders the driver's Jobs list and supplies the tab label, banner text and waiting count used
 * elsewhere in the app. All visible strings come from a per-language table chosen by JOBS_LANG,
 * with English as the fallback. JobsScreen reads one DriverState snapshot and shows, in order: a
 * header with the count, an on-trip notice, an empty card, one JobCard per ride offer (soonest
 * expiry first), and then the market section when the driver is online and free. Each JobCard runs
 * its own half-second clock for the offer countdown, and taps are reported only through the onRide
 * and onMarket callbacks, which leaves state changes to the caller.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.TripOrigin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SecondaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

import kotlinx.coroutines.delay

/**
 * Picks the entry in JOBS_TEXT. A value with no entry in the map falls back to English through t.
 */
const val JOBS_LANG = "en"

/**
 * Every entry in JOBS_TEXT builds this class by position, so reordering or inserting a field here
 * shifts the strings in each entry unless they are reordered too. The waiting and bannerOne fields
 * are lambdas so that each language can place the number itself.
 */
private data class JobsText(
    val tab: String, val title: String, val waiting: (Int) -> String,
    val empty: String, val emptyHint: String, val lockHint: String,
    val busyShort: String, val mine: String,
    val overflow: String, val rider: String, val scheduled: String,
    val accept: String, val decline: String, val minutes: String,
    val goOnline: String, val bannerOne: (Int) -> String, val openTab: String,
)
/**
 * Each language must supply every field in declaration order; "en" must stay present because t
 * falls back to it with getValue.
 */
private val JOBS_TEXT = mapOf(
    "en" to JobsText(
        "Jobs", "Jobs waiting", { "$it waiting" }, "No jobs waiting",
        "New requests appear here the moment they come in, newest first. Your phone buzzes for each one.",
        "You're on a trip. You can see what's waiting, and accept once this trip is done.",
        "Finish your trip first", "Your rider", "Another driver's rider", "Rider",
        "Scheduled", "Accept", "Decline", "min", "Go online on the Drive tab to receive jobs.",
        { n -> if (n == 1) "1 job waiting. Tap to open Jobs" else "$n jobs waiting. Tap to open Jobs" },
        "Open Jobs",
    ),
    "sw" to JobsText(
        "Kazi", "Kazi zinazosubiri", { "$it zinasubiri" }, "Hakuna kazi inayosubiri",
        "Maagizo mapya yanaonekana hapa mara tu yanapofika, mapya juu. Simu yako italia kwa kila moja.",
        "Uko safarini. Unaweza kuona kazi zinazosubiri, na kukubali ukimaliza safari hii.",
        "Maliza safari kwanza", "Abiria wako", "Abiria wa dereva mwingine", "Abiria",
        "Imepangwa", "Kubali", "Kataa", "dak", "Washa mtandaoni kwenye kichupo cha Endesha ili upokee kazi.",
        { n -> if (n == 1) "Kazi 1 inasubiri. Bonyeza kufungua Kazi" else "Kazi $n zinasubiri. Bonyeza kufungua Kazi" },
        "Fungua Kazi",
    ),
)
/**
 * This is a getter, so the lookup runs on every access rather than once. If JOBS_LANG has no
 * entry, English is used; if "en" were missing too, getValue would throw.
 */
private val t get() = JOBS_TEXT[JOBS_LANG] ?: JOBS_TEXT.getValue("en")
fun jobsTabLabel(): String = t.tab
/**
 * The text is singular only for n == 1, so both 0 and 5 produce the plural form, for example "5
 * jobs waiting. Tap to open Jobs".
 */
fun jobsBannerText(n: Int): String = t.bannerOne(n)

/**
 * Jobs waiting for the driver: ride offers plus market requests
 * that don't have an offer of ours yet.
 */
fun jobCount(state: DriverState): Int =
    state.offers.size + state.market.count { it.myOffer == null }

/**
 * Stateless apart from scroll position. Every decision is recomputed from state and online on each
 * recomposition, and actions go out only through the two callbacks. onMarket defaults to a no-op,
 * so callers that omit it get market buttons that do nothing.
 */
@Composable
fun JobsScreen(
    state: DriverState,
    online: Boolean,
    onRide: (rideId: String, action: String, payment: String, reason: String) -> Unit,
    onMarket: (marketId: String, action: String, amount: Double) -> Unit = { _, _, _ -> },
) {
    // Any active ride counts as being on a job. That locks accepting in each JobCard and hides the
    // market section.
    val onJob = state.active.isNotEmpty()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t.title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // The count includes market requests even when offline, so the header pill can show
            // while the market list is hidden.
            val count = jobCount(state)
            if (count > 0) {
                Pill(t.waiting(count), Izz.brand)
            }
        }

        // Shown while a trip is active.
        if (onJob) {
            SurfaceCard(borderColor = Izz.brand.copy(alpha = .6f)) {
                Text(t.lockHint)
            }
        }

        // The empty card appears when there are no ride offers and there are no market requests
        // that are both biddable and visible online. For example, offline with three open market
        // requests still shows it, with the go-online hint in place of the usual hint.
        if (state.offers.isEmpty() && !(online && state.market.any { it.myOffer == null })) {
            SurfaceCard {
                Text(t.empty, fontWeight = FontWeight.SemiBold)
                VSpace(6)
                Text(
                    if (online) t.emptyHint else t.goOnline,
                    color = Izz.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Orders offers by soonest expiry. An offer whose expiry does not parse sorts last through
        // Long.MAX_VALUE. Only the ride whose id matches state.acting shows as busy.
        state.offers.sortedBy { Dates.parseIso(it.offerExpiresAt)?.time ?: Long.MAX_VALUE }.forEach { ride ->
            JobCard(
                ride = ride,
                busy = state.acting == ride.id,
                onTrip = onJob,
                onRide = onRide,
            )
        }

        // Open market requests to bid on, only while online and not on a trip.
        if (online && !onJob) {
            // Receives the full market list, not only the requests without our offer, along with
            // the acting id so it can mark its own pending action.
            MarketSection(state.market, state.marketType, state.acting, onMarket)
        }
        VSpace(16)
    }
}

@Composable
private fun JobCard(
    ride: DriverRide,
    busy: Boolean,
    onTrip: Boolean,
    onRide: (String, String, String, String) -> Unit,
) {
    // An expiry that does not parse becomes 0, so its countdown shows 0s from the start. The value
    // is recomputed only when offerExpiresAt changes.
    val expiresAt = remember(ride.offerExpiresAt) { Dates.parseIso(ride.offerExpiresAt)?.time ?: 0L }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks every 500 ms so the whole-second countdown never lags by more than half a second. The
    // loop restarts when expiresAt changes and stops when the card leaves composition.
    LaunchedEffect(expiresAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(500)
        }
    }
    // Whole seconds remaining, clamped at 0 after expiry. For example, 95 400 ms gives 95 s.
    val left = maxOf(0L, (expiresAt - now) / 1000)
    val scheduledAt = Dates.parseIso(ride.scheduledAt)

    SurfaceCard(Modifier.animateContentSize(), borderColor = Izz.brand.copy(alpha = .7f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (ride.overflow) t.overflow else t.mine,
                    color = Izz.brand,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    ride.riderName.ifBlank { t.rider },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // 95 s shows as "1m 35s" and 65 s as "1m 5s", since seconds are not zero-padded. The
            // pill turns red at 10 s or less, including after expiry.
            Pill(
                if (left >= 60) "${left / 60}m ${left % 60}s" else "${left}s",
                if (left <= 10) Izz.red else Izz.brand,
            )
        }
        // The scheduled pill appears only when scheduledAt parses; otherwise it is skipped
        // silently.
        if (scheduledAt != null) {
            VSpace(8)
            Pill("${t.scheduled} · ${Dates.pretty(scheduledAt)}", Izz.green)
        }
        VSpace(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.TripOrigin, null, Modifier.size(14.dp), tint = Izz.brand); Spacer(Modifier.width(8.dp))
            Text(ride.pickup, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        VSpace(4)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Place, null, Modifier.size(14.dp), tint = Izz.green); Spacer(Modifier.width(8.dp))
            Text(ride.dropoff, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        VSpace(6)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Distance is formatted with one decimal in the default locale. Minutes are truncated,
            // not rounded, so 12.9 shows as 12.
            Text("${"%.1f".format(ride.km)} km · ${ride.minutes.toInt()} ${t.minutes}", modifier = Modifier.weight(1f), color = Izz.muted)
            Text(Fare.money(ride.fare), fontWeight = FontWeight.Bold, color = Izz.green, style = MaterialTheme.typography.headlineSmall)
        }

        VSpace(12)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Decline stays enabled while busy. Both buttons send "cash" as the payment and an
            // empty reason.
            SecondaryButton(t.decline, { onRide(ride.id, "decline", "cash", "") }, Modifier.weight(1f))
            // While this ride is acting, Accept is disabled, shows the busy text and drops its
            // icon. It is also disabled while the driver is on a trip.
            PrimaryButton(
                if (busy) t.busyShort else t.accept,
                { onRide(ride.id, "accept", "cash", "") },
                Modifier.weight(1.6f),
                enabled = !busy && !onTrip,
                icon = if (busy) null else Icons.Filled.Check,
                color = Izz.green,
            )
        }
    }
}
