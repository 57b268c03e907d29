/*
 * Holds a serializable user profile with a default for every field, so a stored profile missing
 * fields still decodes, and picks which vehicle counts as active.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val name: String = "",
    val abn: String = "",
    val mobile: String = "",
    val email: String = "",
    val accreditationNo: String = "",
    val accreditationExpiry: String = "",
    val state: String = "MW",
    val declarationAccepted: Boolean = false,
    val vehicles: List<Vehicle> = emptyList(),
    val activeVehicleId: String = "",
    val rates: Rates = Rates(),
    val payments: Payments = Payments(),
    val card: CardPrefs = CardPrefs(),
    val online: Boolean = false,
) {
    /**
     * Falls back to the first vehicle when activeVehicleId matches none, and is null only when
     * vehicles is empty.
     */
    val activeVehicle: Vehicle?
        get() = vehicles.find { it.id == activeVehicleId } ?: vehicles.firstOrNull()
}
