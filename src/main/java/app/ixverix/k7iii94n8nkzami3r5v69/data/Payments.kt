/*
 * How the driver takes payment (cash, Airtel Money and TNM Mpamba numbers, a payment link, other),
 * and what the QR card shows besides the code.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class Payments(
    val cash: Boolean = true,
    val mpesa: String = "",
    val mixx: String = "",
    val payLink: String = "",
    val other: String = "",
)

@Serializable
data class CardPrefs(
    val showMobile: Boolean = true,
    val showVehicle: Boolean = true,
    val tagline: String = "",
)
