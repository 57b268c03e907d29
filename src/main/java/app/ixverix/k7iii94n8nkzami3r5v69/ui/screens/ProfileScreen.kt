/*
 * Renders the driver profile and compliance form, keeping a working copy of the profile and of one
 * vehicle in remembered Compose state and filtering each keystroke before copying it into that
 * state. A completeness check runs on every recomposition and enables the pinned bottom button.
 * During onboarding that check also needs the vehicle's plate and both expiry dates, and saving
 * makes that vehicle the profile's only and active vehicle. VehicleFields holds no state of its
 * own: it reports each edit as a new Vehicle through its callback, and the caller stores it.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.data.Profile
import app.ixverix.k7iii94n8nkzami3r5v69.data.VEHICLE_TYPES
import app.ixverix.k7iii94n8nkzami3r5v69.data.Vehicle
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.BackTopBar
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.DateField
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Field
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SectionLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

import java.util.UUID

// Independent-operator acknowledgement shown next to the declaration checkbox.
const val DECLARATION =
    "I operate my own independent passenger transport business in Malawi. I hold, and will keep " +
    "current, my own driver's licence and vehicle documents, vehicle registration, vehicle " +
    "licence, motor insurance, tax ID and any other licence the law requires. I set my own " +
    "fares, am paid directly by my riders and pay my own taxes. Izziii supplies software only " +
    "and is not my employer or transport operator."
val STATES = listOf("MW")

/** Keeps digits, spaces and '+' only, cut to [max] characters. */
private fun digits(s: String, max: Int): String =
    s.filter { it.isDigit() || it == ' ' || it == '+' }.take(max)

/** Keeps digits and '-' only, cut to 20 characters. */
private fun tin(s: String): String =
    s.filter { it.isDigit() || it == '-' }.take(20)

/** Profile and compliance form, used at onboarding and for later edits. */
@Composable
fun ProfileScreen(initial: Profile, onboarding: Boolean, busy: Boolean,
                  onSave: (Profile) -> Unit, onBack: (() -> Unit)?) {
    // remember has no keys, so the form is seeded from initial only on first composition; a new
    // initial passed while the screen stays composed does not reset the edits.
    var p by remember { mutableStateOf(initial) }
    // With no saved vehicles, a Vehicle with a random UUID id is created once and kept across
    // recompositions, so the id handed to onSave stays stable. Outside onboarding this value is
    // never saved.
    var v by remember { mutableStateOf(initial.vehicles.firstOrNull() ?: Vehicle(id = UUID.randomUUID().toString())) } // first vehicle (onboarding)
    // At onboarding the first vehicle's plate and expiry dates are required.
    val vehicleReady = !onboarding || (
        v.plate.isNotBlank() && v.regoExpiry.isNotBlank() && v.ctpExpiry.isNotBlank())
    // Only digits count toward the phone minimum: "0999 123 456" has 10 and passes, while "+265
    // 12" has 5 and fails. Email is not checked, and each date only has to be non-blank.
    val ok = p.name.isNotBlank() && p.mobile.filter { it.isDigit() }.length >= 8 &&
        p.abn.isNotBlank() && p.accreditationNo.isNotBlank() && p.accreditationExpiry.isNotBlank() &&
        p.declarationAccepted && vehicleReady
    // imePadding on the outer column lifts both the form and the pinned button above the keyboard.
    Column(Modifier.fillMaxSize().background(Izz.bg).imePadding()) {
        // Top bar only when there is somewhere to go back to.
        if (onBack != null) BackTopBar("Profile and compliance", onBack) else VSpace(0)
        // weight(1f) gives the scrolling form only the height left after the button column, so the
        // button stays on screen. When no top bar is drawn, the form pads itself below the status
        // bar.
        Column(
            Modifier.weight(1f)
                .then(if (onBack != null) Modifier else Modifier.statusBarsPadding())
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (onboarding) {
                VSpace(20); Text("Set up your business", style = MaterialTheme.typography.headlineMedium)
                Text("Riders see the details you choose on your QR card. We remind you before anything expires.", color = Izz.muted)
            }
            SectionLabel("You")
            Field(p.name, { p = p.copy(name = it) }, "Full name", placeholder = "Juma Mussa")
            // The stored value keeps digits, spaces and '+' only, up to 16 characters, so
            // "0999-123" is stored as "0999123".
            Field(p.mobile, { t -> p = p.copy(mobile = digits(t, 16)) },
                "Phone", placeholder = "0999 123 456", kb = KeyboardType.Phone)
            // Trimming on every keystroke removes leading and trailing spaces as they are typed.
            Field(p.email, { p = p.copy(email = it.trim()) }, "Email (optional)", kb = KeyboardType.Email)
            // Keeps digits and '-' up to 20 characters: "123 456/789" becomes "123456789".
            Field(p.abn, { t -> p = p.copy(abn = tin(t)) },
                "Tax ID", placeholder = "123-456-789", kb = KeyboardType.Number,
                hint = "Your tax ID number")
            SectionLabel("Driving licence")
            // Typed letters are stored in upper case, and the value is capped at 20 characters
            // after upper-casing.
            Field(p.accreditationNo, { p = p.copy(accreditationNo = it.uppercase().take(20)) },
                "Licence number", placeholder = "4001234567")
            DateField(p.accreditationExpiry, { p = p.copy(accreditationExpiry = it) }, "Licence expires")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Pill("Malawi", Izz.brand)
            }
            // The first vehicle is captured during onboarding only.
            if (onboarding) {
                SectionLabel("Your vehicle")
                // Each edit replaces v with the whole Vehicle that VehicleFields builds, so every
                // field of the vehicle lives in this one state value.
                VehicleFields(v) { v = it }
                Text("You can add a second vehicle later.", color = Izz.muted,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Explicit acknowledgement; tapping anywhere on the card toggles it.
            SectionLabel("Declaration")
            // The row handler flips the current flag, so tapping the card text or padding toggles
            // acceptance, and ok reads the same flag.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Izz.surface)
                    .clickable { p = p.copy(declarationAccepted = !p.declarationAccepted) }.padding(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The checkbox sets the value it is given rather than flipping p, so it stays in
                // step with the row's toggle.
                Checkbox(p.declarationAccepted, { p = p.copy(declarationAccepted = it) },
                    colors = CheckboxDefaults.colors(checkedColor = Izz.brand, checkmarkColor = Izz.bg))
                // The Row aligns to the top, so this padding moves the text down next to the
                // checkbox.
                Column(Modifier.weight(1f).padding(top = 12.dp)) {
                    Text(DECLARATION,
                        color = Izz.text.copy(alpha = .85f), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Leaves space after the last card at the end of the scroll.
            VSpace(8)
        }
        // Primary action pinned below the scrolling form, enabled once the form is complete.
        Column(Modifier.navigationBarsPadding().padding(20.dp)) {
            val cta = if (onboarding) "Start driving with Izziii" else "Save"
            // Onboarding replaces the profile's vehicle list with v alone, plate upper-cased
            // again, and makes v.id the active vehicle, so any vehicles in initial are dropped.
            // Editing saves p with its vehicles unchanged. The button stays disabled until ok is
            // true, and busy is passed as its loading flag.
            PrimaryButton(cta, { onSave(if (onboarding) p.copy(vehicles = listOf(v.copy(plate = v.plate.uppercase())), activeVehicleId = v.id) else p) }, enabled = ok, loading = busy)
        }
    }
}

/** A selectable state chip that takes an equal share of its row. */
@Composable
private fun RowScope.StateChip(s: String, selected: Boolean, onClick: () -> Unit) {
    val c = FilterChipDefaults.filterChipColors(
        selectedContainerColor = Izz.brand, selectedLabelColor = Izz.bg)
    FilterChip(selected = selected, onClick = onClick, modifier = Modifier.weight(1f),
        label = { Text(s, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, colors = c)
}

/** Vehicle type, details and document expiry dates for one vehicle. */
@Composable
fun VehicleFields(v: Vehicle, onChange: (Vehicle) -> Unit) {
    // The 12dp spacing matches the outer form, so these fields line up with the rest of the form
    // when nested in it.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Vehicle type (Open Market)", color = Izz.muted, style = MaterialTheme.typography.bodySmall)
        // Scrolls sideways so every type chip stays reachable on narrow screens.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each entry gives a code and a label. A chip shows as selected when v.type equals its
            // code, and tapping a selected chip writes the same code again, so a type can be
            // changed but not cleared.
            for ((code, label) in VEHICLE_TYPES) {
                FilterChip(
                    selected = v.type == code,
                    onClick = { onChange(v.copy(type = code)) },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Izz.brand,
                        selectedLabelColor = Izz.bg
                    )
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Make and model are capped at 30 characters each. The two fields share the row
            // equally through weight(1f).
            Field(v.make, { onChange(v.copy(make = it.take(30))) }, "Make",
                Modifier.weight(1f), placeholder = "Toyota")
            Field(v.model, { onChange(v.copy(model = it.take(30))) }, "Model",
                Modifier.weight(1f), placeholder = "IST")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Colour is capped at 20 characters.
            Field(v.colour, { onChange(v.copy(colour = it.take(20))) }, "Colour",
                Modifier.weight(1f), placeholder = "White")
            // Plate is upper-cased before the 12-character cap, so "ab 123 cd" is stored as "AB
            // 123 CD".
            Field(v.plate, { onChange(v.copy(plate = it.uppercase().take(12))) }, "Registration number",
                Modifier.weight(1f), placeholder = "AB 123 CD")
        }
        // During onboarding this date and the insurance date below must both be non-blank before
        // the button is enabled.
        DateField(v.regoExpiry, { onChange(v.copy(regoExpiry = it)) }, "Vehicle licence expires")
        DateField(v.ctpExpiry, { onChange(v.copy(ctpExpiry = it)) }, "Vehicle insurance expires")
        Text("Use insurance that allows you to carry paying passengers.",
            color = Izz.muted, style = MaterialTheme.typography.bodySmall)
    }
}
