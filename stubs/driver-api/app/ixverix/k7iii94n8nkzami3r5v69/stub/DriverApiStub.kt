/*
 * A stand-in for the driver API server, for tests and the start command: an in-memory store of
 * drivers (added only by putDriver), their trips, rides, fees and the Open Market, served over
 * HTTP on 127.0.0.1 by the JDK's HttpServer. Every answer is computed from what it is sent and what
 * is stored. The rider side (offers, market requests, taking a counter-offer) is driven through
 * Kotlin calls. It also answers the road-route call as a plain stand-in for a road router: the
 * "route" is the straight segment between the two points.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.stub

import app.ixverix.k7iii94n8nkzami3r5v69.data.ApiError
import app.ixverix.k7iii94n8nkzami3r5v69.data.AppConfig
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverFees
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRideAction
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRideResponse
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRidesResponse
import app.ixverix.k7iii94n8nkzami3r5v69.data.MarketDriverAction
import app.ixverix.k7iii94n8nkzami3r5v69.data.MarketFeed
import app.ixverix.k7iii94n8nkzami3r5v69.data.MarketRequest
import app.ixverix.k7iii94n8nkzami3r5v69.data.Me
import app.ixverix.k7iii94n8nkzami3r5v69.data.Profile
import app.ixverix.k7iii94n8nkzami3r5v69.data.TopupRequest
import app.ixverix.k7iii94n8nkzami3r5v69.data.Trip
import app.ixverix.k7iii94n8nkzami3r5v69.data.TripResponse
import app.ixverix.k7iii94n8nkzami3r5v69.data.TripsResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

class DriverApiStub {
    var config: AppConfig = AppConfig()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** One driver's stored state; offers, active and recent hold the rides by where they stand. */
    private class Account(var me: Me, var fees: DriverFees) {
        val trips = mutableListOf<Trip>()
        val offers = mutableListOf<DriverRide>()
        val active = mutableListOf<DriverRide>()
        val recent = mutableListOf<DriverRide>()
        var fix: Triple<Double, Double, Int>? = null
    }

    /** A rider's market request; offers maps a driver's token to that driver's counter-offer. */
    private class Posted(val vehicleType: String, val request: MarketRequest) {
        val offers = mutableMapOf<String, Double>()
        var open = true
    }

    /** An error answer: the status and the text sent as {"error": ...}. */
    private class Fail(val status: Int, message: String) : Exception(message)

    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val market = linkedMapOf<String, Posted>()
    private val flags = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): DriverApiStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ─── test side ───
    fun putDriver(token: String, me: Me, fees: DriverFees = DriverFees()) = synchronized(lock) {
        accounts[token] = Account(me, fees)
    }
    fun driver(token: String): Me? = synchronized(lock) { accounts[token]?.me }
    fun trips(token: String): List<Trip> = synchronized(lock) { accounts[token]?.trips?.toList() ?: emptyList() }
    fun fees(token: String): DriverFees = synchronized(lock) { accounts[token]?.fees ?: DriverFees() }
    fun lastFix(token: String): Triple<Double, Double, Int>? = synchronized(lock) { accounts[token]?.fix }
    fun flagReason(rideId: String): String? = synchronized(lock) { flags[rideId] }

    // ─── rider side ───
    fun offerRide(token: String, ride: DriverRide, expiresInSeconds: Long = 60): DriverRide = synchronized(lock) {
        val offer = ride.copy(
            id = ride.id.ifBlank { UUID.randomUUID().toString() },
            offerExpiresAt = iso.format(Instant.now().plusSeconds(expiresInSeconds)),
        )
        accounts.getValue(token).offers.add(offer)
        offer
    }

    fun postMarketRequest(vehicleType: String, request: MarketRequest): MarketRequest = synchronized(lock) {
        val stored = request.copy(id = request.id.ifBlank { UUID.randomUUID().toString() }, myOffer = null)
        market[stored.id] = Posted(vehicleType, stored)
        stored
    }

    fun takeCounter(requestId: String, driverToken: String): DriverRide = synchronized(lock) {
        val posted = market.getValue(requestId)
        val amount = posted.offers[driverToken] ?: throw IllegalStateException("That driver made no offer.")
        check(posted.open) { "The request is no longer open." }
        close(posted, accounts.getValue(driverToken), amount)
    }

    // ─── HTTP ───
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            val text = ex.requestBody.readBytes().decodeToString()
            200 to synchronized(lock) { answer(ex.requestMethod, path, query, ex.requestHeaders.getFirst("Authorization"), text) }
        } catch (e: Fail) {
            e.status to enc(ApiError.serializer(), ApiError(e.message ?: ""))
        } catch (e: Exception) {
            400 to enc(ApiError.serializer(), ApiError("Bad request: ${e.message}"))
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(method: String, path: String, query: Map<String, String>, auth: String?, body: String): String {
        if (method == "GET" && path.startsWith("/route/v1/driving/")) return route(path.removePrefix("/route/v1/driving/"))
        val key = "$method $path"
        val token = auth?.removePrefix("Bearer ")?.trim().orEmpty()
        // Only the driver endpoints look at the token, so config, unlock and 404s never need one.
        val a by lazy {
            val found = accounts[token] ?: throw Fail(401, "Sign in again.")
            if (found.me.locked && key != "GET /api/driver/me") throw Fail(403, "Your access has ended.")
            found
        }
        // Here, unlock refuses every code with a 403 whatever is sent, so no session can be opened
        // through it, whereas a real unlock accepts a code it has issued.
        return when (key) {
            "GET /api/app/config" -> enc(AppConfig.serializer(), config)
            "POST /api/driver/unlock" -> throw Fail(403, "This code is not valid.")
            "GET /api/driver/me" -> enc(Me.serializer(), a.me)
            "PUT /api/driver/me" -> {
                a.me = a.me.copy(profile = json.decodeFromString(Profile.serializer(), body))
                enc(Me.serializer(), a.me)
            }
            "GET /api/driver/trips" -> enc(TripsResponse.serializer(), TripsResponse(a.trips.toList()))
            "POST /api/driver/trips" -> {
                val trip = json.decodeFromString(Trip.serializer(), body)
                val saved = trip.copy(id = trip.id.ifBlank { UUID.randomUUID().toString() })
                a.trips.add(0, saved)
                enc(TripResponse.serializer(), TripResponse(saved))
            }
            "DELETE /api/driver/trips" -> {
                if (!a.trips.removeIf { it.id == query["id"] }) throw Fail(404, "No such trip.")
                """{"ok":true}"""
            }
            "GET /api/driver/rides" -> {
                val lat = query["lat"]?.toDoubleOrNull()
                val lon = query["lon"]?.toDoubleOrNull()
                if (lat != null && lon != null) a.fix = Triple(lat, lon, query["hd"]?.toIntOrNull() ?: 0)
                a.offers.removeIf { !live(it) }
                enc(DriverRidesResponse.serializer(), DriverRidesResponse(a.offers.toList(), a.active.toList(), a.recent.toList()))
            }
            "POST /api/driver/rides" ->
                enc(DriverRideResponse.serializer(), DriverRideResponse(rideAction(a, json.decodeFromString(DriverRideAction.serializer(), body))))
            "GET /api/driver/market" -> {
                val type = a.me.profile?.activeVehicle?.type ?: "gari"
                val open = market.values.filter { it.open && it.vehicleType == type }
                    .map { it.request.copy(myOffer = it.offers[token]) }
                enc(MarketFeed.serializer(), MarketFeed(open, type))
            }
            "POST /api/driver/market" ->
                enc(DriverRideResponse.serializer(), DriverRideResponse(marketAction(token, a, json.decodeFromString(MarketDriverAction.serializer(), body))))
            "GET /api/driver/fees" -> enc(DriverFees.serializer(), a.fees)
            "POST /api/driver/fees" -> {
                a.fees = a.fees.copy(pending = a.fees.pending + json.decodeFromString(TopupRequest.serializer(), body))
                """{"ok":true}"""
            }
            else -> throw Fail(404, "Not found: $key")
        }
    }

    private fun rideAction(a: Account, act: DriverRideAction): DriverRide {
        if (act.action == "clear" && act.id == "recent") {
            a.recent.clear()
            return DriverRide(id = "recent")
        }
        if (act.action !in setOf("accept", "decline", "arrived", "start", "complete", "cancel", "flag")) {
            throw Fail(400, "Unknown action: ${act.action}")
        }
        val (list, ride) = listOf(a.offers, a.active, a.recent)
            .firstNotNullOfOrNull { l -> l.find { it.id == act.id }?.let { l to it } } ?: throw Fail(404, "No such ride.")
        fun need(ok: Boolean) { if (!ok) throw Fail(409, "You can't ${act.action} this ride now.") }
        // Replaces the ride in its list, or moves it to another list (recent: newest first), or drops it.
        fun put(r: DriverRide, to: MutableList<DriverRide>?): DriverRide {
            if (to === list) list[list.indexOf(ride)] = r else {
                list.remove(ride)
                to?.add(if (to === a.recent) 0 else to.size, r)
            }
            return r
        }
        val isOffer = list === a.offers
        val isActive = list === a.active
        return when (act.action) {
            "accept" -> { need(isOffer && live(ride)); put(ride.copy(status = "accepted"), a.active) }
            "decline" -> { need(isOffer); put(ride.copy(status = "declined"), null) }
            "arrived" -> { need(isActive && ride.status == "accepted"); put(ride.copy(status = "arrived"), a.active) }
            "start" -> { need(isActive && ride.status == "arrived"); put(ride.copy(status = "onboard"), a.active) }
            "cancel" -> { need(isActive && ride.status in setOf("accepted", "arrived")); put(ride.copy(status = "cancelled"), a.recent) }
            "flag" -> {
                need(!isOffer)
                flags[ride.id] = act.reason
                put(ride.copy(flagged = true), list)
            }
            else -> {
                need(isActive && ride.status == "onboard")
                val payment = act.payment.ifBlank { "cash" }
                a.trips.add(0, Trip(
                    id = UUID.randomUUID().toString(), date = iso.format(Instant.now()), riderName = ride.riderName,
                    pickup = ride.pickup, dropoff = ride.dropoff, distanceKm = ride.km, durationMin = ride.minutes,
                    fare = ride.fare, vehiclePlate = a.me.profile?.activeVehicle?.plate ?: "", payment = payment,
                ))
                a.fees = a.fees.copy(balance = a.fees.balance - ride.fees)
                put(ride.copy(status = "completed"), a.recent)
            }
        }
    }

    private fun marketAction(token: String, a: Account, act: MarketDriverAction): DriverRide {
        if (act.action !in setOf("accept", "counter", "withdraw")) throw Fail(400, "Unknown action: ${act.action}")
        val posted = market[act.id] ?: throw Fail(404, "No such request.")
        if (act.action == "accept" && a.fees.balance < a.fees.feePerRide) {
            throw Fail(402, "Top up your fees to take Open Market rides.")
        }
        if (!posted.open) throw Fail(409, "This request is no longer open.")
        val r = posted.request
        val amount = when (act.action) {
            "accept" -> return close(posted, a, r.fare)
            "counter" -> (act.amount ?: throw Fail(400, "Say how much you offer.")).also { posted.offers[token] = it }
            else -> posted.offers.remove(token) ?: 0.0
        }
        return DriverRide(
            id = r.id, market = true, fare = amount, riderName = r.riderName, pickup = r.pickup,
            dropoff = r.dropoff, km = r.km, minutes = r.minutes,
        )
    }

    /** Closes a market request and makes it an active ride for the driver at the given fare. */
    private fun close(posted: Posted, a: Account, fare: Double): DriverRide {
        posted.open = false
        val r = posted.request
        val ride = DriverRide(
            id = r.id, status = "accepted", riderName = r.riderName, pickup = r.pickup, dropoff = r.dropoff,
            km = r.km, minutes = r.minutes, fare = fare, fees = a.fees.feePerRide, market = true,
        )
        a.active.add(ride)
        return ride
    }

    /** The straight segment between "lon1,lat1;lon2,lat2", in the road router's answer shape. */
    private fun route(points: String): String {
        val pts = points.split(";").map { p -> p.split(",").map { it.toDouble() } }
        if (pts.size != 2 || pts.any { it.size != 2 }) throw Fail(400, "Give two points as lon,lat;lon,lat.")
        val coords = pts.joinToString(",") { "[${it[0]},${it[1]}]" }
        return """{"code":"Ok","routes":[{"geometry":{"type":"LineString","coordinates":[$coords]}}]}"""
    }

    private fun live(offer: DriverRide): Boolean =
        offer.offerExpiresAt.isBlank() || Instant.parse(offer.offerExpiresAt).isAfter(Instant.now())

    private fun <T> enc(serializer: KSerializer<T>, value: T): String = json.encodeToString(serializer, value)
}
