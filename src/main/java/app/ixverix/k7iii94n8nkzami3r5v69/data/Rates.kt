/*
 * Fare rates: the driver's own (Rates, with how far below the platforms to price) and a platform's
 * (RateSet, built positionally by AppConfig).
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class Rates(
    val minFare: Double = 3_000.0,
    val flagfall: Double = 1_000.0,
    val perKm: Double = 600.0,
    val perMin: Double = 80.0,
    val beatPercent: Double = 12.0,
)

@Serializable
data class RateSet(
    val flagfall: Double = 0.0,
    val perKm: Double = 0.0,
    val perMin: Double = 0.0,
    val bookingFee: Double = 0.0,
    val minFare: Double = 0.0,
)
