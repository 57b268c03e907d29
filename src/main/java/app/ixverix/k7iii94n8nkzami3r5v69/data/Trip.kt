/*
 * One entry of the driver's trip log, with the wrappers the trips endpoint sends.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class Trip(
    val id: String = "",
    val date: String = "",
    val riderName: String = "",
    val pickup: String = "",
    val dropoff: String = "",
    val distanceKm: Double = 0.0,
    val durationMin: Double = 0.0,
    val fare: Double = 0.0,
    val vehiclePlate: String = "",
    val payment: String = "cash",
)

@Serializable
data class TripResponse(val trip: Trip = Trip())

@Serializable
data class TripsResponse(val trips: List<Trip> = emptyList())
