/*
 * The unlock exchange, the server's error body, and the exception Api throws on a non-2xx status.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import kotlinx.serialization.Serializable

@Serializable
data class UnlockRequest(val code: String = "", val token: String? = null)

@Serializable
data class UnlockResponse(val token: String = "")

@Serializable
data class ApiError(val error: String = "")

class ApiException(message: String, val status: Int) : Exception(message)
