/*
 * Builds the body of a timed ride-offer card. A header shows the request kind, the rider and a
 * countdown, followed by a progress bar, an optional schedule pill, a map preview, the route and
 * the fees. Decline and Accept buttons report the choice through onDecision.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SecondaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.TripPreviewMap
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz
import java.util.Date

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
    onDecision: (String, String, String, String?) -> Unit,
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
