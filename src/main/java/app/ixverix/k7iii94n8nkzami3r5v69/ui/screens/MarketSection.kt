/*
 * Lists the open Open-Market requests for the driver's vehicle type. Each request card shows the
 * rider, the route and the rider's price; the driver accepts that price or sends a counter-offer,
 * and once an offer is out it can be withdrawn. Every tap goes through onMarket with the request
 * id, the action ("accept", "counter", "withdraw") and the amount. The children are emitted into
 * the caller's column.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.data.MarketRequest
import app.ixverix.k7iii94n8nkzami3r5v69.data.VEHICLE_TYPES
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Field
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SecondaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SectionLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * `acting` is the id of the request whose action is in flight; that card's buttons show as busy.
 */
@Composable
fun MarketSection(
    market: List<MarketRequest>,
    marketType: String,
    acting: String?,
    onMarket: (String, String, Double) -> Unit,
) {
    val typeLabel = VEHICLE_TYPES.firstOrNull { it.first == marketType }?.second ?: marketType
    SectionLabel("Open Market · $typeLabel")
    if (market.isEmpty()) {
        Text("No open requests for your vehicle type right now.", color = Izz.muted, style = MaterialTheme.typography.bodySmall)
    }
    // Keyed by id so each card keeps its own typed counter-offer when the list changes.
    market.forEach { r -> key(r.id) { MarketCard(r, acting == r.id, onMarket) } }
}

@Composable
private fun MarketCard(r: MarketRequest, busy: Boolean, onMarket: (String, String, Double) -> Unit) {
    var counter by rememberSaveable { mutableStateOf("") }
    SurfaceCard {
        Text(r.riderName.ifBlank { "Rider" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        VSpace(4)
        Text("${r.pickup} → ${r.dropoff}", maxLines = 2, overflow = TextOverflow.Ellipsis)
        VSpace(6)
        Row {
            Text("${"%.1f".format(r.km)} km · ${r.minutes.toInt()} min", Modifier.weight(1f), color = Izz.muted)
            Text(Fare.money(r.fare), color = Izz.brand, fontWeight = FontWeight.Bold)
        }
        VSpace(12)
        if (r.myOffer == null) {
            PrimaryButton("Accept ${Fare.money(r.fare)}", { onMarket(r.id, "accept", r.fare) }, enabled = !busy, loading = busy)
            VSpace(10)
            Field(counter, { counter = it }, "Or offer your price", kb = KeyboardType.Number)
            VSpace(8)
            // Sends only an amount above zero, and nothing while this request is busy.
            SecondaryButton("Send my offer", {
                val amount = counter.toDoubleOrNull() ?: 0.0
                if (amount > 0 && !busy) onMarket(r.id, "counter", amount)
            })
        } else {
            Pill("Your offer · ${Fare.money(r.myOffer)}", Izz.brand)
            TextButton(onClick = { onMarket(r.id, "withdraw", 0.0) }, enabled = !busy, content = withdrawOfferButtonContent)
        }
    }
}
