/*
 * One of the driver's vehicles, with its document expiry dates as ISO dates, and the vehicle types
 * of the Open Market as code to label pairs.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

val VEHICLE_TYPES = listOf("gari" to "Car", "bajaji" to "Tuk-tuk", "kabaza" to "Motorbike")

@Serializable
data class Vehicle(
    val id: String = "",
    val type: String = "gari",
    val make: String = "",
    val model: String = "",
    val colour: String = "",
    val plate: String = "",
    val regoExpiry: String = "",
    val ctpExpiry: String = "",
)
