/*
 * Shows the driver's trip log as a filterable list with running totals. From it the driver can
 * export the visible trips as CSV, log a trip by hand and delete one. TripsScreen rebuilds the
 * filtered, newest-first list from DriverState on every recomposition, and that one list feeds the
 * totals band, the rows and the export. Adding and deleting go to the onAdd and onDelete
 * callbacks, while the screen keeps only local flags for which dialog is open.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.data.Csv
import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.data.Fare
import app.ixverix.k7iii94n8nkzami3r5v69.data.Trip
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.Field
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Keys are the ids stored in Trip.payment, and values are what the chips and rows display. A
 * linked map keeps insertion order, so payment chips appear in the order written here.
 */
val PAYMENT_LABELS = linkedMapOf(
    "cash" to "Cash",
    "mpesa" to "Airtel Money",
    "mixx" to "TNM Mpamba",
    "payLink" to "Payment link",
    "other" to "Other",
)

/**
 * onAdd receives the new trip plus a completion lambda. The add dialog closes only when the caller
 * invokes that lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripsScreen(
    state: DriverState,
    onAdd: (Trip, () -> Unit) -> Unit,
    onDelete: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Holds either one of the three fixed filter ids or a vehicle plate. Any other value is
    // compared against trip.vehiclePlate.
    var period by remember { mutableStateOf("all") } // all | week | month | <plate>
    var adding by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is showing. The whole trip is kept so the dialog can
    // show its route and fare.
    var pendingDelete by remember { mutableStateOf<Trip?>(null) }

    // Recomputed on each recomposition, so the week and month bounds and the export file date
    // follow the current clock.
    val now = Calendar.getInstance()
    val weekStart = now.clone() as Calendar
    // A rolling window of exactly seven days before now, time of day included, rather than the
    // start of a calendar week.
    weekStart.add(Calendar.DAY_OF_YEAR, -7)
    // Set to the first day of the current month at 00:00:00, with milliseconds left as they were
    // in now.
    val monthStart = (now.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }

    // Blank plates are dropped so they never become empty filter chips.
    val plates = state.profile.vehicles.map { it.plate }.filter { it.isNotBlank() }
    val list = state.trips
        .filter { trip ->
            val t = Dates.parseIso(trip.date)?.time ?: 0L
            when (period) {
                "all" -> true
                "week" -> t >= weekStart.timeInMillis
                "month" -> t >= monthStart.timeInMillis
                else -> trip.vehiclePlate == period
            }
        }
        .sortedByDescending { Dates.parseIso(it.date)?.time ?: 0L }

    // The user picks a destination through the system create-document picker, starting from a
    // suggested file name. The callback writes the currently filtered trips as CSV, not every
    // trip.
    val exportCsv = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception from opening or writing the stream is caught and reported with the failure
        // toast instead of propagating.
        runCatching {
            ctx.contentResolver.openOutputStream(uri)?.use {
                it.write(Csv.trips(list).toByteArray())
            }
        }.onSuccess {
            // The count is the filtered list's size, e.g. 4 when the month filter shows four
            // trips.
            Toast.makeText(ctx, "${list.size} trips exported", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(ctx, "Could not save the file", Toast.LENGTH_SHORT).show()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Izz.bg),
    ) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Trip log", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                    // Disabled when the filter leaves no trips. The file name carries the current
                    // date as yyyy-MM-dd in a US locale, so that part is formatted the same
                    // whatever the device locale.
                    TextButton(
                        enabled = list.isNotEmpty(),
                        onClick = {
                            val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.time)
                            exportCsv.launch("izziii-trips-$stamp.csv")
                        },
                    ) { Text("CSV") }
                }
            }

            item {
                // The chips are the three fixed periods followed by one chip per plate. Each plate
                // chip uses the plate string as both id and label, which is why the period state
                // can hold a plate.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        listOf("all" to "All", "week" to "Last 7 days", "month" to "This month") +
                            plates.map { it to it },
                    ) { (id, label) ->
                        FilterChip(selected = period == id, onClick = { period = id }, label = { Text(label) })
                    }
                }
            }

            item {
                // Totals band.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Izz.surface)
                        .padding(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Total("Trips", list.size.toString(), Modifier.weight(1f))
                    // The distance sum is shown with one decimal in a US locale, so the separator
                    // is always a dot. For example, 2.5 and 4.0 km show as 6.5.
                    Total("Kilometres", "%.1f".format(Locale.US, list.sumOf { it.distanceKm }), Modifier.weight(1f))
                    // Fares get a slightly wider column than the other two totals, since the
                    // weights are 1, 1 and 1.2.
                    Total("Fares", Fare.money(list.sumOf { it.fare }), Modifier.weight(1.2f))
                }
            }

            // The hint shows whenever the current filter matches nothing, not only when no trips
            // exist at all.
            if (list.isEmpty()) {
                item {
                    Text(
                        "No trips yet. Go online to start taking fares — or log one by hand with the + button.",
                        color = Izz.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Rows are keyed by trip id, falling back to the date string when the id is blank.
            // Tapping delete only records the trip, and deletion waits for confirmation.
            items(list, key = { it.id.ifBlank { it.date } }) { trip ->
                TripRow(trip = trip, onDelete = { pendingDelete = trip })
            }
        }

        // The text slot is empty, so only the plus icon shows. The 110.dp bottom content padding
        // keeps the last row clear of this button.
        ExtendedFloatingActionButton(
            text = { },
            icon = { Text("+", fontWeight = FontWeight.Bold) },
            onClick = { adding = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            containerColor = Izz.brand,
            contentColor = Izz.bg,
        )
    }

    if (adding) {
        // Closing on save is left to the onAdd caller through the completion lambda. Cancel or an
        // outside dismissal closes the dialog directly.
        AddTripDialog(
            state = state,
            onDismiss = { adding = false },
            onSave = { trip -> onAdd(trip) { adding = false } },
        )
    }

    // Confirming passes only the trip id to onDelete and clears the pending trip. Keep or
    // dismissing clears it without deleting. A blank pickup is shown as Trip in the summary.
    pendingDelete?.let { trip ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(trip.id)
                    pendingDelete = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Keep") }
            },
            title = { Text("Delete this trip?") },
            text = { Text("${trip.pickup.ifBlank { "Trip" }} → ${trip.dropoff} · ${Fare.money(trip.fare)}") },
            containerColor = Izz.surface,
        )
    }
}

/**
 * One labelled figure in the totals band, with the width weight supplied by the caller.
 */
@Composable
private fun Total(label: String, value: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Text(label, color = Izz.muted, style = MaterialTheme.typography.bodySmall)
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * One card per trip showing the date, the route, a detail line, the fare and a delete button that
 * only calls onDelete.
 */
@Composable
private fun TripRow(trip: Trip, onDelete: () -> Unit) {
    val stamp = Dates.parseIso(trip.date)
    // A parsed date is shown as weekday, day, month and 12-hour time in a fixed English locale. An
    // unreadable date is shown as its raw string.
    val dateText = if (stamp != null) {
        SimpleDateFormat("EEE d MMM · h:mm a", Locale("en", "MW")).format(stamp)
    } else trip.date
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Izz.surface)
            .padding(start = 16.dp, top = 14.dp, end = 4.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(dateText, color = Izz.muted, style = MaterialTheme.typography.labelMedium)
            // Each blank end of the route becomes a dash, so the arrow always has two sides.
            val route = "${trip.pickup.ifBlank { "—" }} → ${trip.dropoff.ifBlank { "—" }}"
            Text(route, maxLines = 2, style = MaterialTheme.typography.titleSmall)
            // Blank parts such as a missing rider or plate are dropped before joining, so no
            // doubled separators appear. The distance part is never blank, since 0 km still prints
            // as 0.0 km. An unknown payment id is shown exactly as stored.
            Text(
                listOf(
                    trip.riderName,
                    "%.1f km".format(Locale.US, trip.distanceKm),
                    trip.vehiclePlate,
                    PAYMENT_LABELS[trip.payment] ?: trip.payment,
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = Izz.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(Fare.money(trip.fare), color = Izz.brand, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onDelete) { Text("⌫", color = Izz.muted) }
    }
}

/**
 * Form state is local and starts empty each time the dialog opens, because the dialog leaves
 * composition when closed. The parent only receives a finished Trip through onSave.
 */
@Composable
private fun AddTripDialog(
    state: DriverState,
    onDismiss: () -> Unit,
    onSave: (Trip) -> Unit,
) {
    val profile = state.profile
    var rider by remember { mutableStateOf("") }
    var pickup by remember { mutableStateOf("") }
    var dropoff by remember { mutableStateOf("") }
    var km by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("") }
    var fare by remember { mutableStateOf("") }
    // Defaults to the active vehicle's plate, or blank when no vehicle is active.
    var plate by remember { mutableStateOf(profile.activeVehicle?.plate ?: "") }
    var payment by remember { mutableStateOf("cash") }

    // Unparseable text counts as 0. The km filter allows several dots, so 1.2.3 parses to 0 and no
    // fare is suggested.
    val kmNum = km.toDoubleOrNull() ?: 0.0
    val minNum = minutes.toDoubleOrNull() ?: 0.0
    // A suggestion exists only for a positive distance, and minutes may be 0. For example, 12.5 km
    // with blank minutes calls Fare.driver with 12.5 and 0.0.
    val suggested = if (kmNum > 0) Fare.driver(profile.rates, state.config, kmNum, minNum) else null
    // A typed fare wins over the suggestion, and a blank field falls back to it. Typing 0 gives
    // 0.0 rather than null, so the suggestion is not used and Save stays disabled.
    val fareNum = fare.toDoubleOrNull() ?: suggested ?: 0.0

    // The Save label appends the fare only when it is positive, and trim removes the trailing
    // space otherwise. Save needs a positive fare and a non-blank pickup or drop-off. The trip's
    // date is taken at the moment of saving, and the button shows loading while state.busy is set.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Log a trip") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // take caps free-text length at 40 characters for the rider name and 80 for each
                // place.
                Field(value = rider, onChange = { rider = it.take(40) }, label = "Rider name")
                Field(value = pickup, onChange = { pickup = it.take(80) }, label = "Pickup", placeholder = "Area 47")
                Field(
                    value = dropoff,
                    onChange = { dropoff = it.take(80) },
                    label = "Drop-off",
                    placeholder = "Kamuzu International Airport",
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keeps only digits and dots, at most six characters, so the value can still
                    // fail to parse as shown above.
                    Field(
                        value = km,
                        onChange = { km = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                        label = "Km",
                        kb = KeyboardType.Decimal,
                        modifier = Modifier.weight(1f),
                    )
                    // Only whole minutes are accepted, up to four digits.
                    Field(
                        value = minutes,
                        onChange = { minutes = it.filter { c -> c.isDigit() }.take(4) },
                        label = "Minutes",
                        kb = KeyboardType.Number,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Only digits are kept, up to 8, so fares are whole amounts. While the field is
                // blank, the suggestion appears both as a placeholder rounded to a whole number
                // and in the supporting text.
                Field(
                    value = fare,
                    onChange = { fare = it.filter { c -> c.isDigit() }.take(8) },
                    label = "Fare (MWK)",
                    placeholder = suggested?.let { "%.0f".format(Locale.US, it) } ?: "",
                    kb = KeyboardType.Decimal,
                    hint = if (fare.isBlank() && suggested != null) {
                        "Your rate suggests ${Fare.money(suggested)}"
                    } else null,
                )
                // Plate chips appear only with two or more vehicles. With one vehicle, the plate
                // stays at its initial value.
                if (profile.vehicles.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        profile.vehicles.forEach { v ->
                            FilterChip(
                                selected = plate == v.plate,
                                onClick = { plate = v.plate },
                                label = { Text(v.plate) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = Izz.brand,
                                    selectedLabelColor = Izz.bg,
                                ),
                            )
                        }
                    }
                }
                Text("Paid by", color = Izz.muted, style = MaterialTheme.typography.bodySmall)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(PAYMENT_LABELS.entries.toList()) { (id, lbl) ->
                        FilterChip(selected = payment == id, onClick = { payment = id }, label = { Text(lbl) })
                    }
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "Save ${if (fareNum > 0) Fare.money(fareNum) else ""}".trim(),
                onClick = {
                    onSave(
                        Trip(
                            date = Dates.nowIso(),
                            riderName = rider.trim(),
                            pickup = pickup.trim(),
                            dropoff = dropoff.trim(),
                            distanceKm = kmNum,
                            durationMin = minNum,
                            fare = fareNum,
                            vehiclePlate = plate,
                            payment = payment,
                        ),
                    )
                },
                loading = state.busy,
                enabled = fareNum > 0 && (pickup.isNotBlank() || dropoff.isNotBlank()),
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = Izz.surface,
    )
}
