/*
 * Rides between the driver and riders: an offer, an active ride (accepted, arrived, onboard) or a
 * recent one (completed, cancelled), and the wrappers the rides endpoint sends and takes.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class LatLon(val lat: Double = 0.0, val lon: Double = 0.0)

/** What the server saw of the rider's payment; shortAud is the amount still missing. */
@Serializable
data class PayCheck(
    val coin: String = "",
    val status: String = "",
    val shortAud: Double = 0.0,
    val url: String = "",
)

@Serializable
data class DriverRide(
    val id: String = "",
    val status: String = "",
    val riderName: String = "",
    val riderMobile: String = "",
    val pickup: String = "",
    val dropoff: String = "",
    val pickupAt: LatLon? = null,
    val dropoffAt: LatLon? = null,
    val km: Double = 0.0,
    val minutes: Double = 0.0,
    val fare: Double = 0.0,
    val fees: Double = 0.0,
    val notes: String = "",
    val scheduledAt: String = "",
    val offerExpiresAt: String = "",
    val overflow: Boolean = false,
    val market: Boolean = false,
    val flagged: Boolean = false,
    val payCheck: PayCheck? = null,
    val riderPaid: String = "",
    val service: String = "",
)

@Serializable
data class DriverRidesResponse(
    val offers: List<DriverRide> = emptyList(),
    val active: List<DriverRide> = emptyList(),
    val recent: List<DriverRide> = emptyList(),
)

@Serializable
data class DriverRideResponse(val ride: DriverRide = DriverRide())

@Serializable
data class DriverRideAction(
    val id: String = "",
    val action: String = "",
    val payment: String = "",
    val reason: String = "",
)
