/*
 * Wraps the driver HTTP API in one client object: each public call builds a request, attaches the
 * caller's bearer token (except unlock and config), and hands the response to parse, which either
 * decodes the typed body or throws ApiException. Every request shares a single Json configuration
 * and HttpClient, so decoding rules, timeouts and the fixed country header apply to all of them.
 * Several endpoints return a wrapper object, which the call unwraps before returning.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Minimal Ktor client for the driver API. Non-2xx responses are turned into [ApiException].
 */
class Api {
    /**
     * Read once from the system property izziii.api.url, so a run can point the app at another
     * server; the driver API's own host otherwise.
     */
    private val base = System.getProperty("izziii.api.url", "https://driver-api.example")

    /**
     * Shared by content negotiation and by error-body decoding. Extra server fields are ignored,
     * and null fields are left out of outgoing JSON. Where coercion applies, a null for a
     * non-nullable field or an unknown enum value falls back to the property's default.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * Requests fail after 20 s in total, or after 15 s while connecting.
     */
    private val client = HttpClient(Android) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 15_000
        }
        // Ktor does not throw on non-2xx statuses, so parse is the single place that checks the
        // status.
        expectSuccess = false
        install(DefaultRequest) {
            header("x-izziii-country", "mw")
        }
    }

    // On a non-2xx status, throws ApiException with the server's error text or a generic message.
    private suspend inline fun <reified T> parse(response: HttpResponse): T {
        if (!response.status.isSuccess()) {
            // Uses the server's error field when the body decodes as ApiError; otherwise, for
            // example, a 503 with an HTML body yields "Server error (503).".
            val msg = runCatching { json.decodeFromString(ApiError.serializer(), response.bodyAsText()).error }
                .getOrDefault("Server error (${response.status.value}).")
            throw ApiException(msg, response.status.value)
        }
        // Decoded through ContentNegotiation using the shared json, so T must be serializable.
        return response.body()
    }

    private fun HttpRequestBuilder.jsonBody(body: Any?) {
        contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                // A null body is sent as empty content, and the type info is set explicitly to go
                // with it.
                setBody(NullBody)
                bodyType = typeInfo<Any>()
            }
            is OutgoingContent -> setBody(body)
            else -> setBody(body)
        }
    }

    // ─── auth ───
    suspend fun unlock(code: String, token: String?): UnlockResponse {
        // Sends no bearer token; the code and token travel in the JSON body instead.
        val response = client.post("$base/api/driver/unlock") {
            jsonBody(UnlockRequest(code = code, token = token))
        }
        // Same status handling as parse.
        if (!response.status.isSuccess()) {
            val msg = runCatching { json.decodeFromString(ApiError.serializer(), response.bodyAsText()).error }
                .getOrDefault("Server error (${response.status.value}).")
            throw ApiException(msg, response.status.value)
        }
        return response.body()
    }
    suspend fun me(token: String): Me =
        client.get("$base/api/driver/me") { bearerAuth(token) }.let { parse(it) }

    // ─── profile ───
    suspend fun saveProfile(token: String, profile: Profile): Me =
        client.put("$base/api/driver/me") {
            bearerAuth(token); jsonBody(profile)
        }.let { parse(it) }

    // ─── saved trips ───
    suspend fun trips(token: String): List<Trip> =
        client.get("$base/api/driver/trips") { bearerAuth(token) }
            .let { parse<TripsResponse>(it) }.trips
    /**
     * The server wraps the created trip in TripResponse, and only the inner trip is returned.
     */
    suspend fun addTrip(token: String, trip: Trip): Trip =
        client.post("$base/api/driver/trips") {
            bearerAuth(token); jsonBody(trip)
        }.let { parse<TripResponse>(it) }.trip
    /**
     * The id goes in the query string. The decoded map is discarded, so the call only signals
     * failure by throwing.
     */
    suspend fun deleteTrip(token: String, id: String) {
        client.delete("$base/api/driver/trips") {
            bearerAuth(token); parameter("id", id)
        }.let { parse<Map<String, Boolean>>(it) }
    }

    // ─── rides / tracking ───
    suspend fun rides(token: String, loc: DriverLocation.Fix? = null): DriverRidesResponse =
        client.get("$base/api/driver/rides") {
            bearerAuth(token)
            if (loc != null) {
                // Locale.US keeps a decimal point rather than a comma, with six decimals, so 1.5
                // becomes "1.500000".
                parameter("lat", String.format(java.util.Locale.US, "%.6f", loc.lat))
                parameter("lon", String.format(java.util.Locale.US, "%.6f", loc.lon))
                // Heading is truncated, so 271.9 is sent as 271.
                parameter("hd", loc.heading.toInt())
            }
        }.let { parse(it) }

    /**
     * Posts an action on a ride and returns the updated ride from the DriverRideResponse wrapper.
     */
    suspend fun rideAction(token: String, body: DriverRideAction): DriverRide =
        client.post("$base/api/driver/rides") {
            bearerAuth(token); jsonBody(body)
        }.let { parse<DriverRideResponse>(it) }.ride

    // ─── ride market ───
    suspend fun market(token: String): MarketFeed =
        client.get("$base/api/driver/market") { bearerAuth(token) }
            .let { parse(it) }
    /**
     * Same unwrapping as rideAction, but for market actions.
     */
    suspend fun marketAction(token: String, body: MarketDriverAction): DriverRide =
        client.post("$base/api/driver/market") {
            bearerAuth(token); jsonBody(body)
        }.let { parse<DriverRideResponse>(it) }.ride

    // ─── fees / top-up ───
    suspend fun fees(token: String): DriverFees =
        client.get("$base/api/driver/fees") { bearerAuth(token) }
            .let { parse(it) }
    /**
     * The response JSON is decoded only to enforce the status check, and then dropped.
     */
    suspend fun topup(token: String, body: TopupRequest) {
        client.post("$base/api/driver/fees") {
            bearerAuth(token); jsonBody(body)
        }.let { parse<JsonObject>(it) }
    }

    // ─── app config ───
    suspend fun config(): AppConfig =
        client.get("$base/api/app/config").let { parse(it) }
}
