/*
 * The Business tab and the full pages it opens: vehicles, rates, payments, the state's rules, fees
 * and credit, and access. Each editing page keeps a local copy of what it edits and hands the
 * changed profile to onSave; leaving the page is left to the caller.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.BuildConfig
import app.ixverix.k7iii94n8nkzami3r5v69.data.Backend
import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.data.Profile
import app.ixverix.k7iii94n8nkzami3r5v69.data.VEHICLE_TYPES
import app.ixverix.k7iii94n8nkzami3r5v69.data.Vehicle
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.BackTopBar
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Field
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Pill
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SecondaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SectionLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.SurfaceCard
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

import java.util.UUID

/** The Business tab's links, as route to label. */
private val LINKS = listOf(
    "profile" to "Profile and compliance",
    "vehicles" to "Vehicles",
    "rates" to "My rates",
    "payments" to "Payments I take",
    "state" to "Malawi rules",
    "fees" to "Fees and credit",
    "access" to "Access and billing",
)

/** True when version a has a higher numeric dot part than b at the first place they differ. */
private fun newer(a: String, b: String): Boolean {
    val x = a.split(".").map { it.toIntOrNull() ?: 0 }
    val y = b.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

/** A full page under a back bar, with a scrolling body. */
@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Izz.bg)) {
        BackTopBar(title, onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = { content(); VSpace(20) }
        )
    }
}

@Composable
fun BusinessScreen(s: DriverState, onNavigate: (String) -> Unit, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    var asking by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Izz.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Business", style = MaterialTheme.typography.headlineMedium)
        LINKS.forEach { (route, label) ->
            SurfaceCard(Modifier.clickable { onNavigate(route) }) { Text(label, fontWeight = FontWeight.SemiBold) }
        }
        Text("Version ${BuildConfig.VERSION_NAME}", color = Izz.muted, style = MaterialTheme.typography.bodySmall)
        if (newer(s.config.driverAppVersion, BuildConfig.VERSION_NAME)) {
            Text(
                "Version ${s.config.driverAppVersion} is out. Tap to download it.", color = Izz.brand,
                modifier = Modifier.clickable {
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.config.driverApkUrl))) }
                }
            )
        }
        TextButton(onClick = {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Backend.SITE_URL))) }
        }, content = openIzziiiMalawiButtonContent)
        TextButton(onClick = { asking = true }, content = signOutButtonContent)
    }
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = { TextButton(onClick = { asking = false; onSignOut() }, content = signOutButtonContent) },
            dismissButton = { TextButton(onClick = { asking = false }, content = cancelButtonContent) },
            title = signOutDialogTitle,
            text = signOutDialogText,
            containerColor = Izz.surface,
        )
    }
}

@Composable
fun VehiclesScreen(profile: Profile, busy: Boolean, onSave: (Profile) -> Unit, onBack: () -> Unit) {
    var list by remember { mutableStateOf(profile.vehicles) }
    var activeId by remember { mutableStateOf(profile.activeVehicleId) }
    var newVehicle by remember { mutableStateOf(Vehicle(id = UUID.randomUUID().toString())) }
    // The same fallback as Profile.activeVehicle: the first vehicle when the id matches none.
    val shownActive = (list.find { it.id == activeId } ?: list.firstOrNull())?.id
    SubPage("Vehicles", onBack) {
        list.forEach { v ->
            SurfaceCard {
                Text("${v.make} ${v.model}", fontWeight = FontWeight.SemiBold)
                Text(v.plate, color = Izz.muted)
                Text(VEHICLE_TYPES.find { it.first == v.type }?.second ?: v.type, color = Izz.muted,
                    style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (v.id == shownActive) Pill("Active", Izz.green)
                    else TextButton(onClick = { activeId = v.id }) { Text("Make active") }
                    TextButton(onClick = { list = list.filterNot { it.id == v.id } }, content = removeButtonContent)
                }
            }
        }
        SectionLabel("Add a vehicle")
        VehicleFields(newVehicle) { newVehicle = it }
        SecondaryButton("Add", {
            if (list.isEmpty()) activeId = newVehicle.id
            list = list + newVehicle.copy(plate = newVehicle.plate.uppercase())
            newVehicle = Vehicle(id = UUID.randomUUID().toString())
        })
        PrimaryButton("Save", { onSave(profile.copy(vehicles = list, activeVehicleId = shownActive ?: "")) }, loading = busy)
    }
}

/** A number field that may be emptied while typing; each value that parses is handed on. */
@Composable
private fun NumberField(value: Double, label: String, onValue: (Double) -> Unit) {
    var text by remember { mutableStateOf(if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()) }
    Field(text, { text = it; it.toDoubleOrNull()?.let(onValue) }, label, kb = KeyboardType.Number)
}

@Composable
fun RatesScreen(s: DriverState, onSave: (Profile) -> Unit, onBack: () -> Unit) {
    var r by remember { mutableStateOf(s.profile.rates) }
    SubPage("My rates", onBack) {
        NumberField(r.flagfall, "Flagfall (MWK)") { r = r.copy(flagfall = it) }
        NumberField(r.perKm, "Per km (MWK)") { r = r.copy(perKm = it) }
        NumberField(r.perMin, "Per minute (MWK)") { r = r.copy(perMin = it) }
        NumberField(r.minFare, "Minimum fare (MWK)") { r = r.copy(minFare = it) }
        NumberField(r.beatPercent, "Cheaper than the platforms by (%)") { r = r.copy(beatPercent = it) }
        SectionLabel("Example: 10 km, 20 min")
        SurfaceCard {
            Text("You: ${Fare.money(Fare.driver(r, s.config, 10.0, 20.0))}", fontWeight = FontWeight.Bold, color = Izz.green)
            Text("Platform A: ${Fare.money(Fare.platform(s.config.uber, 10.0, 20.0))}", color = Izz.muted)
            Text("Platform B: ${Fare.money(Fare.platform(s.config.didi, 10.0, 20.0))}", color = Izz.muted)
        }
        PrimaryButton("Save", { onSave(s.profile.copy(rates = r)) }, loading = s.busy)
    }
}

@Composable
fun PaymentsScreen(profile: Profile, busy: Boolean, onSave: (Profile) -> Unit, onBack: () -> Unit) {
    var p by remember { mutableStateOf(profile.payments) }
    SubPage("Payments I take", onBack) {
        SwitchRow("Cash", p.cash) { p = p.copy(cash = it) }
        Field(p.mpesa, { p = p.copy(mpesa = it) }, "Airtel Money number", kb = KeyboardType.Phone)
        Field(p.mixx, { p = p.copy(mixx = it) }, "TNM Mpamba number", kb = KeyboardType.Phone)
        Field(p.payLink, { p = p.copy(payLink = it) }, "Payment link", kb = KeyboardType.Uri)
        Field(p.other, { p = p.copy(other = it) }, "Other")
        PrimaryButton("Save", { onSave(profile.copy(payments = p)) }, loading = busy)
    }
}

@Composable
fun StateScreen(state: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val name = if (state == "MW") "Malawi" else state
    SubPage("$name rules", onBack) {
        Text("To carry paying passengers in $name you need:", fontWeight = FontWeight.SemiBold)
        listOf(
            "A current driving licence.",
            "A current vehicle licence (road tax) for the vehicle you drive.",
            "Motor insurance that covers carrying paying passengers.",
            "A tax ID, as you pay your own taxes.",
        ).forEach { Text("• $it", color = Izz.muted) }
        TextButton(onClick = {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Backend.SITE_URL))) }
        }, content = openMalawiPagesButtonContent)
    }
}

@Composable
fun FeesScreen(s: DriverState, onTopup: (Double, String, String, () -> Unit) -> Unit, onBack: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("mpesa") }
    var reference by remember { mutableStateOf("") }
    SubPage("Fees and credit", onBack) {
        val f = s.fees
        if (f != null) {
            SurfaceCard {
                Text("Balance", color = Izz.muted)
                Text(Fare.money(f.balance), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Fee per ride: ${Fare.money(f.feePerRide)}", color = Izz.muted)
                if (f.balance < f.feePerRide) Text("Top up to take rides", color = Izz.red, fontWeight = FontWeight.SemiBold)
            }
            f.pending.forEach {
                Text("${Fare.money(it.amount)} · ${PAYMENT_LABELS[it.method] ?: it.method} · ${it.reference}: waiting to be checked",
                    color = Izz.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (f.howToPay.isNotBlank()) Text(f.howToPay, color = Izz.muted)
        }
        SectionLabel("Report a top-up")
        Field(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, "Amount (MWK)", kb = KeyboardType.Number)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PAYMENT_LABELS.filterKeys { it != "cash" }.forEach { (code, label) ->
                FilterChip(selected = method == code, onClick = { method = code }, label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Izz.brand, selectedLabelColor = Izz.bg))
            }
        }
        Field(reference, { reference = it }, "Transaction reference")
        PrimaryButton("Report top-up", {
            onTopup(amount.toDoubleOrNull() ?: 0.0, method, reference) { amount = ""; reference = "" }
        }, loading = s.topupBusy)
    }
}

@Composable
fun AccessScreen(s: DriverState, onUnlock: (String) -> Unit, onBack: () -> Unit) {
    var code by remember { mutableStateOf("") }
    SubPage("Access and billing", onBack) {
        Text("Your access runs until ${Dates.pretty(Dates.parseIso(s.me?.accessUntil ?: ""))}.", fontWeight = FontWeight.SemiBold)
        s.me?.billing?.let { PayCard(it, null) }
        SectionLabel("Access code")
        Field(code, { code = it }, "Code")
        PrimaryButton("Unlock", { onUnlock(code) }, enabled = code.length >= 3, loading = s.busy)
    }
}
