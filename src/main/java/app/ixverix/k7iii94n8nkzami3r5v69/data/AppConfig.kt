/*
 * Serializable settings for the driver app version, download links and per-service fare rates;
 * defaults fill any field missing from decoded data.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val driverAppVersion: String = "1.0",
    val driverApkUrl: String = "",
    val riderPlayUrl: String = "",
    val uber: RateSet = RateSet(1_500.0, 700.0, 100.0, 0.0, 3_500.0),
    val didi: RateSet = RateSet(1_300.0, 650.0, 90.0, 0.0, 3_000.0)
)
