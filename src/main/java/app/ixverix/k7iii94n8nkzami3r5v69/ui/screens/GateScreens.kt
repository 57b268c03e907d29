/*
 * The two full-page gates shown before the app proper: the community terms the driver must accept
 * once, and the notice that the account is blocked.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * Each entry is shown as its own paragraph, in this order.
 */
private val TERMS = listOf(
    "You drive as an independent operator. Izziii supplies software only and is not your employer.",
    "Treat every rider with respect. No harassment, discrimination or abuse of any kind.",
    "Never drive unsafely: no driving while tired or under the influence, and keep to the road rules.",
    "Keep your driving licence, vehicle licence and insurance current for carrying paying passengers.",
    "Reports from riders and drivers are reviewed, and accounts that break these terms can be blocked.",
)

/** The community terms, accepted once before the app can be used. */
@Composable
fun TermsScreen(onAccept: () -> Unit) {
    // The column scrolls so the accept button stays reachable below all the terms on small
    // screens.
    Column(
        Modifier.fillMaxSize().background(Izz.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // This adds space beneath the status bar padding before the heading.
        VSpace(20)
        Text("Community terms", style = MaterialTheme.typography.headlineMedium)
        TERMS.forEach { Text(it, color = Izz.muted) }
        VSpace(8)
        // The screen stores nothing itself. Recording the acceptance and moving on are left wholly
        // to onAccept.
        PrimaryButton("I accept", onAccept)
    }
}

/** Shown instead of the app while the account is blocked. */
@Composable
fun BannedScreen() {
    // This screen takes no callback and has no button, so nothing on it leads away.
    Column(
        Modifier.fillMaxSize().background(Izz.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        VSpace(20)
        Text("Your account is blocked", style = MaterialTheme.typography.headlineMedium, color = Izz.red)
        // This text is the only guidance shown to a blocked driver.
        Text("You cannot take rides with this account. Contact Izziii support if you think this is a mistake.", color = Izz.muted)
    }
}
