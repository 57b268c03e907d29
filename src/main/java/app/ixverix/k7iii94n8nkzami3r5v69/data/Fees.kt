/*
 * The driver's fee credit: the balance that each ride's fee is taken from, the top-ups reported
 * but not yet checked, and how to pay.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverFees(
    val balance: Double = 0.0,
    val feePerRide: Double = 0.0,
    val pending: List<TopupRequest> = emptyList(),
    val howToPay: String = "",
)

@Serializable
data class TopupRequest(
    val amount: Double = 0.0,
    val method: String = "",
    val reference: String = "",
)
