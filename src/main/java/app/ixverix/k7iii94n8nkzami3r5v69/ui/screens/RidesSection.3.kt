/*
 * Renders a time-limited ride offer card where a driver can accept or decline, with a live
 * countdown. OfferCard parses the offer's expiry once and records when the card first showed this
 * ride. It then re-reads the clock every half second, so the remaining seconds, the progress bar
 * and the accept button's enabled state all recompute. Both actions go through the single onRide
 * callback, passing the ride id and the action string "accept" or "decline", with null in the
 * second and fourth slots.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * The busy flag shows the accept button as loading and disables both actions while it is true.
 */
@Composable
private fun OfferCard(
    ride: DriverRide,
    busy: Boolean,
    onRide: (String, String?, String, String?) -> Unit,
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
        val t = remember(ride.id) { Izz.t("en") }

        // The header falls back to the pickup address when scheduledAt does not parse, and the
        // time row below falls back to the raw string.
        Text(startDate?.fmtDate() ?: ride.pickupAddress, style = Izz.title)

        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "pickup=${ride.pickupAddress}",
                    style = Izz.small,
                    color = Izz.mutedText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = t.pending,
                    style = Izz.small,
                    color = Izz.mutedText,
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "time=${startDate?.fmtTime() ?: ride.scheduledAt}",
                    style = Izz.small,
                    color = Izz.mutedText,
                )
                Text(
                    text = Izz.fmtRsd(ride.amountRsd),
                    style = Izz.small,
                    color = Izz.brand,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .height(3.dp),
                color = Izz.brand,
                trackColor = Izz.surfaceAlt,
            )
        }

        PrimaryButton(
            label = t.acceptRide,
            icon = Icons.Filled.Check,
            loading = busy,
            enabled = !busy && remainingSec > 0,
            onClick = { onRide(ride.id, null, "accept", null) },
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Minutes and zero-padded seconds, so 125 seconds shows as "2:05".
            Text(
                text = "expires ${"%d:%02d".format(remainingSec / 60, remainingSec % 60)}",
                style = Izz.caption,
                color = Izz.mutedText,
            )
            TextButton(
                onClick = { onRide(ride.id, null, "decline", null) },
                enabled = !busy,
            ) {
                Text(t.declineRide, color = Izz.mutedText, style = Izz.caption)
            }
        }
    }
}
