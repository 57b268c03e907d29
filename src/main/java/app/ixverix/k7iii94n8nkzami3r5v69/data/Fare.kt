/*
 * Computes fares as a base charge plus distance and time rates with a minimum-fare floor, prices
 * the driver below both platform rate sets, and formats amounts for display.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import java.util.Locale

object Fare {
    fun platform(r: RateSet, km: Double, mins: Double): Double =
        Math.max(r.minFare, r.flagfall + r.bookingFee + r.perKm * km + r.perMin * mins)

    fun own(r: Rates, km: Double, mins: Double): Double =
        Math.max(r.minFare, r.flagfall + r.perKm * km + r.perMin * mins)

    // Undercuts the cheaper platform by at least 12%, capped at the driver's own fare, rounded to 100.
    fun driver(r: Rates, c: AppConfig, km: Double, mins: Double): Double {
        val min = Math.min(platform(c.uber, km, mins), platform(c.didi, km, mins))
        val beat = Math.max(12.0, r.beatPercent)
        val x = Math.min(own(r, km, mins), min * (1 - beat / 100))
        // Math.rint rounds halves to even, so 12350 becomes 12400 but 12250 becomes 12200.
        return Math.rint(x / 100) * 100
    }

    fun money(v: Double): String = "MWK ${String.format(Locale.US, "%,.0f", v)}"
}
