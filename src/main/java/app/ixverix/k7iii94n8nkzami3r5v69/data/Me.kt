/*
 * The signed-in driver as the server returns it: the profile (null until onboarding), the access
 * flags and the access period with its billing terms.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val profile: Profile? = null,
    val locked: Boolean = false,
    val banned: Boolean = false,
    val slug: String = "",
    val accessUntil: String = "",
    val billing: Billing? = null,
)
