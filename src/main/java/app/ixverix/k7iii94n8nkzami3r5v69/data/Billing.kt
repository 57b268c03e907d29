/*
 * Billing terms with defaults; feeText formats feeAud through Fare.money.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class Billing(
    val feeAud: Double = 25_000.0,
    val payLink: String = "",
    val referralDays: Int = 14
) {
    /**
     * Has no backing field, so it is recomputed on each read and left out of serialization.
     */
    val feeText: String get() = Fare.money(feeAud)
}
