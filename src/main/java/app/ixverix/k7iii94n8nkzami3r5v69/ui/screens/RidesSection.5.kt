/*
 * Renders the card for a driver's active ride. It picks a status label and accent colour from the
 * ride status, keeps the chosen payment coin in saveable state, and passes both to
 * activeCardContent inside a bordered card. selectedCoin reads the current coin back out of that
 * state.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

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
        activeCardContent(ride, onRide, busy, coinState, context, label, tone, this)
    }
}

private fun selectedCoin(coin: MutableState<String>): String {
    return coin.value
}
