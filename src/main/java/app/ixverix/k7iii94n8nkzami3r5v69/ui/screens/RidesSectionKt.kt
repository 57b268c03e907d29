/*
 * Draws two small pieces of a ride card: a payment-status pill that opens the payment's link when
 * tapped, and a report-rider control. The pill picks its wording and color from the ride's
 * payCheck. The report control keeps a local flag that opens FlagDialog. Submitting the dialog
 * passes the reason to the caller's onRide callback as a "flag" action.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.data.PayCheck
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

@Composable
private fun PayCheckPill(ride: DriverRide) {
    // With no payCheck the composable returns at once and draws nothing.
    val pc = ride.payCheck ?: return
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val coin = pc.coin.uppercase()
    val label: String
    val color: androidx.compose.ui.graphics.Color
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
    ) { Pill(text = "$label  ↗", color = color) }
}

/**
 * Tap target to report the rider. Once the ride is flagged it shows a muted
 * "reported, thank you" line instead of the button.
 */
@Composable
private fun FlagRiderLink(
    ride: DriverRide,
    onRide: (id: String, action: String, payMethod: String?, disputeReason: String?) -> Unit,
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
