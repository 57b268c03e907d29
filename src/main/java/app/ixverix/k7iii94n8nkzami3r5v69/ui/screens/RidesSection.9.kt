/*
 * Draws a ride's route card: pickup and dropoff addresses, then distance and duration on the left
 * with the fare on the right. Also turns ISO timestamps into clock times, returning an empty
 * string when a timestamp cannot be parsed.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.TripOrigin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

import java.text.SimpleDateFormat
import java.util.Locale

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
