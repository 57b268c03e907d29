/*
 * Draws a driver's ride cards: ActiveCard for the trip in progress and RecentRow for a past trip.
 * Both send driver actions up through one onRide callback with four strings. In ActiveCard's own
 * calls these are the ride id, an action name, a payment method and an empty string. ActiveCard's
 * only local state is the chosen payment method, kept per ride id. Its ride.status decides which
 * single action button appears. The Navigate and Call buttons leave the app through the Context
 * passed in.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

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
                        colors = ButtonDefaults.buttonColors(containerColor = Izz.success)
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
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Izz.danger)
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
