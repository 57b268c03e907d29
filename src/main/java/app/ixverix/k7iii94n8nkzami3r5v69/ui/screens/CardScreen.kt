/*
 * The My QR card tab: the QR code of the driver's share link, the choices of what the card shows
 * (kept as a local copy until saved), the lines the card would show, and the rider app link.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.data.CardPrefs
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Field
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SectionLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Qr
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * Everything shown on the card is built from the local prefs copy, so the preview changes as soon
 * as a switch is flipped or the tagline is typed, before anything is saved.
 */
@Composable
fun CardScreen(s: DriverState, onSave: (CardPrefs) -> Unit) {
    // The remember call has no key, so this copy is taken from s.profile.card only when the screen
    // enters composition. A newer card arriving in s later does not overwrite edits already in
    // progress.
    var prefs by remember { mutableStateOf(s.profile.card) }
    val url = s.shareUrl
    // Keyed on url, so the bitmap is rebuilt only when the share link changes. A switch flip or
    // tagline keystroke reuses the existing bitmap.
    val qr = remember(url) { Qr.bitmap(url, 600).asImageBitmap() }
    // A null v drops the vehicle line even with showVehicle on. The trim only strips outer spaces:
    // with a blank colour, make Toyota, model Corolla and plate ABC, the text " Toyota Corolla ·
    // ABC" becomes "Toyota Corolla · ABC".
    val v = s.profile.activeVehicle
    // What the card shows under the name, following the local choices.
    val lines = listOfNotNull(
        prefs.tagline.ifBlank { null },
        if (prefs.showMobile) s.profile.mobile.ifBlank { null } else null,
        if (prefs.showVehicle && v != null) "${v.colour} ${v.make} ${v.model} · ${v.plate}".trim() else null,
    )
    // Children are centred, and the heading and section label opt back to the start edge. The
    // scroll keeps the Save button reachable below the QR code on short screens.
    Column(
        Modifier.fillMaxSize().background(Izz.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("My QR card", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.align(Alignment.Start))
        Image(qr, null, Modifier.size(240.dp))
        Text(s.profile.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        lines.forEach { Text(it, color = Izz.muted) }
        // The rider app line appears only when the config holds a non-blank link.
        if (s.config.riderPlayUrl.isNotBlank()) {
            Text("Riders get the app: ${s.config.riderPlayUrl}", color = Izz.muted, style = MaterialTheme.typography.bodySmall)
        }
        SectionLabel("What the card shows", Modifier.align(Alignment.Start))
        // Each toggle replaces prefs with a copy holding one changed field, which recomposes the
        // lines above.
        SwitchRow("Show my phone number", prefs.showMobile) { prefs = prefs.copy(showMobile = it) }
        SwitchRow("Show my vehicle", prefs.showVehicle) { prefs = prefs.copy(showVehicle = it) }
        Field(prefs.tagline, { prefs = prefs.copy(tagline = it) }, "Tagline")
        // Only this tap hands the local copy to onSave. The copy is not reset afterwards, so
        // further edits build on what was saved.
        PrimaryButton("Save card", { onSave(prefs) })
        VSpace(8)
    }
}

/** A label with a switch at the end of the row; also used by the payments page. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all the spare width, which pins the switch to the row's end whatever the
    // label length.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
