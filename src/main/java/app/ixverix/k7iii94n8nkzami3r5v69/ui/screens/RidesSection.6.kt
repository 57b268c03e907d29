/*
 * Renders one driver's active-ride card: rider name, schedule, a dial button, payment status,
 * route, map, fees and notes, then controls that depend on the ride's status. Every button reports
 * through the single `action` callback, passing a verb ("arrived", "start", "complete", "cancel"),
 * the ride, a payment key and an empty fourth string. The only local state is the chosen payment
 * key, which is read only when the "complete" action is sent.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * `label` and `color` come from the caller and style the heading line; the card itself never
 * changes the ride, it only calls `action`.
 */
@Composable
private fun ActiveCard(
    ride: DriverRide,
    label: String,
    color: Color,
    busy: Boolean,
    action: (String, DriverRide, String, String) -> Unit,
) {
    // The context is read here during composition because the click lambdas below, which start the
    // dialer and show the Toast, cannot read `LocalContext` themselves.
    val context = LocalContext.current
    // Payment method the driver records when completing the trip
    var payment by remember { mutableStateOf("cash") }
    SurfaceCard {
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
            ) { riderCallIcon() }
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
            "accepted" -> PrimaryButton("I have arrived", { action("arrived", ride, "", "") }, loading = busy)
            "arrived" -> PrimaryButton("Start trip", { action("start", ride, "", "") }, loading = busy, color = Izz.green)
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
                PrimaryButton("Complete · ${Fare.money(ride.fare)}", { action("complete", ride, payment, "") }, loading = busy, color = Izz.green)
            }
        }
        // Cancelling is offered only before the trip starts; once the rider is "onboard" the
        // button disappears.
        if (ride.status == "accepted" || ride.status == "arrived") {
            TextButton(onClick = { action("cancel", ride, "", "") }, modifier = Modifier.fillMaxWidth()) {
                Text("Cancel ride", color = Izz.red, fontWeight = FontWeight.Bold)
            }
        }
        // The flag link is shown for every status, after the other controls.
        FlagRiderLink(ride, action)
    }
}
