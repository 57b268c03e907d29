/*
 * Turns trips into CSV text for export: a header row, then one row per trip.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import java.util.Locale

object Csv {
    fun trips(list: List<Trip>): String = buildString {
        append("date,rider,pickup,dropoff,km,minutes,fare,vehicle,payment\n")
        for (t in list) {
            append(listOf(
                t.date, t.riderName, t.pickup, t.dropoff, String.format(Locale.US, "%.1f", t.distanceKm),
                String.format(Locale.US, "%.0f", t.durationMin), String.format(Locale.US, "%.0f", t.fare),
                t.vehiclePlate, t.payment,
            ).joinToString(",") { field(it) }).append('\n')
        }
    }

    /** Quotes a field holding a comma, quote or line break, doubling its quotes. */
    private fun field(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
}
