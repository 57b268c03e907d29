/*
 * Reads the ISO timestamps and dates the server and the date fields use, and formats them for
 * display.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Dates {
    private val FORMATS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
    )

    /** Null for a blank or unreadable value; a date alone is midnight of that day, local time. */
    fun parseIso(s: String): Date? {
        if (s.isBlank()) return null
        for (f in FORMATS) {
            val fmt = SimpleDateFormat(f, Locale.US).apply { isLenient = false }
            val pos = java.text.ParsePosition(0)
            val d = fmt.parse(s.trim(), pos)
            if (d != null && pos.index == s.trim().length) return d
        }
        return null
    }

    fun pretty(d: Date?): String = d?.let { SimpleDateFormat("EEE d MMM yyyy", Locale("en", "MW")).format(it) } ?: "—"

    fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
