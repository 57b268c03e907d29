/*
 * Renders the driver's requests and recent-rides area from a DriverState snapshot and the online
 * flag. A waiting card appears under the always-shown "Requests" label only when there are no
 * offers and no active rides, with its wording switched by online. The recent list forwards onRide
 * unchanged to each RecentRow, and the Clear button calls onClearRecent.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SectionLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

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
