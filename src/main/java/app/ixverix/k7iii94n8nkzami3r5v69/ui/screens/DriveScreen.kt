/*
 * The Drive tab: the live map, the online switch with what blocks going online, the active
 * vehicle, the waiting-jobs banner, the live and recent rides, and the way to the fees page. It
 * holds no state of its own; every tap goes out through a callback.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.data.Compliance
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.HomeMapCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * The screen only reads s and calls back, so every change it shows must come back in a new
 * DriverState.
 */
@Composable
fun DriveScreen(
    s: DriverState,
    onOnlineChange: (Boolean) -> Unit,
    onVehicles: () -> Unit,
    onRide: (String, String, String, String) -> Unit,
    onClearRecent: () -> Unit,
    onFees: () -> Unit,
    onStartQueue: () -> Unit,
) {
    val online = s.profile.online
    // Blockers are worked out again on each recomposition from the profile. An empty list shows no
    // red lines. The switch below is not disabled by them, and each toggle goes to onOnlineChange.
    val blockers = Compliance.blockers(s.profile)
    Column(
        Modifier.fillMaxSize().background(Izz.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Drive", style = MaterialTheme.typography.headlineMedium)
        HomeMapCard(online)
        // What stops the driver going online, listed above the switch.
        blockers.forEach { Text(it, color = Izz.red, style = MaterialTheme.typography.bodySmall) }
        SurfaceCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (online) "You are online" else "You are offline", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The switch shows profile.online, so it moves only once the updated state arrives
                // in s, not on the tap itself.
                Switch(online, onOnlineChange,
                    colors = SwitchDefaults.colors(checkedThumbColor = Izz.bg, checkedTrackColor = Izz.green))
            }
        }
        // Both branches send a tap to onVehicles. The card shows make, model and plate when there
        // is an active vehicle, and the add-vehicle content otherwise.
        val v = s.profile.activeVehicle
        if (v != null) {
            SurfaceCard(Modifier.clickable(onClick = onVehicles)) {
                Text("${v.make} ${v.model} · ${v.plate}", fontWeight = FontWeight.SemiBold)
            }
        } else {
            SurfaceCard(Modifier.clickable(onClick = onVehicles), content = addVehicleCardContent)
        }
        // The waiting-jobs banner appears only for a count above zero. Tapping it calls
        // onStartQueue.
        if (jobCount(s) > 0) {
            SurfaceCard(Modifier.clickable(onClick = onStartQueue), borderColor = Izz.brand) {
                Text(jobsBannerText(jobCount(s)), color = Izz.brand, fontWeight = FontWeight.SemiBold)
            }
        }
        // Live rides come before the rides section, and both pass taps to the same onRide with
        // four strings.
        LiveRides(s, onRide)
        RidesSection(s, online, onRide, onClearRecent)
        TextButton(onClick = onFees, modifier = Modifier.fillMaxWidth()) {
            Text("Fees and credit", Modifier.weight(1f), color = Izz.brand)
            // The balance is shown beside the link only once s.fees is non-null.
            s.fees?.let { Text(Fare.money(it.balance), color = Izz.muted) }
        }
        VSpace(8)
    }
}
