/*
 * The Open Market: rider requests for a vehicle type that drivers accept at the rider's price or
 * answer with their own offer (myOffer, null until the driver makes one).
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketRequest(
    val id: String = "",
    val riderName: String = "",
    val pickup: String = "",
    val dropoff: String = "",
    val km: Double = 0.0,
    val minutes: Double = 0.0,
    val fare: Double = 0.0,
    val myOffer: Double? = null,
)

@Serializable
data class MarketFeed(
    val requests: List<MarketRequest> = emptyList(),
    val vehicleType: String = "gari",
)

@Serializable
data class MarketDriverAction(
    val id: String = "",
    val action: String = "",
    val amount: Double? = null,
)
