/*
 * Immutable snapshot of driver app state whose defaults describe a fresh start (loading, no token,
 * empty lists); the getters derive status flags and a share path from token and me.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

data class DriverState(
    val token: String? = null,
    val me: Me? = null,
    val profile: Profile = Profile(),
    val trips: List<Trip> = emptyList(),
    val config: AppConfig = AppConfig(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val offline: Boolean = false,
    val message: String? = null,
    val offers: List<DriverRide> = emptyList(),
    val active: List<DriverRide> = emptyList(),
    val recent: List<DriverRide> = emptyList(),
    val acting: String? = null,
    val termsAccepted: Boolean = false,
    val market: List<MarketRequest> = emptyList(),
    val marketType: String = "gari",
    val fees: DriverFees? = null,
    val feesBusy: Boolean = false,
    val topupBusy: Boolean = false,
    val networkError: Boolean = false,
) {
    val signedIn: Boolean get() = token != null
    /**
     * True only once me has loaded and either it has no profile or the local profile's declaration
     * is not accepted.
     */
    val needsOnboarding: Boolean get() = me != null && (me.profile == null || !profile.declarationAccepted)
    val locked: Boolean get() = me?.locked == true
    val banned: Boolean get() = me?.banned == true
    /**
     * Without me or a slug the path ends in an empty segment.
     */
    val shareUrl: String get() = "https://rideshare.example/mw/d/${me?.slug ?: ""}"
}
