/*
 * Runs the real DriverViewModel under Robolectric against a DriverApiStub started for each test on
 * a free local port. The stub's URL goes into a system property before any model is built. Each
 * test seeds the stub, builds a model with a token already saved, and waits with until while the
 * stub answers on its own threads. Results are checked both in the model's state and in what the
 * stub stored.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.ixverix.k7iii94n8nkzami3r5v69.stub.DriverApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the view model through the app's own Api against the driver-API stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriverViewModelTest {
    private val stub = DriverApiStub()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        stub.start()
        System.setProperty("izziii.api.url", stub.url)
    }

    @After fun stop() = stub.stop()

    private fun model(token: String?): DriverViewModel {
        // commit() writes synchronously, so the token is in place before the model is built; a
        // null token removes the key, giving a signed-out start.
        app.getSharedPreferences("izziii", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        return DriverViewModel(app)
    }

    /**
     * Checks the condition first, then idles the main looper so posted work runs, and sleeps 20 ms
     * to let the stub's server threads answer. After 10 seconds it throws an IllegalStateException
     * naming what it waited for.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun DriverViewModel.loaded() = until("the driver") { state.value.me != null && !state.value.loading }

    private val ready = Profile(
        name = "Kondwani Phiri", mobile = "0999 123 456", abn = "123-456", accreditationNo = "L123",
        accreditationExpiry = "2099-01-01", declarationAccepted = true,
        vehicles = listOf(Vehicle(id = "v1", plate = "BT 4521", regoExpiry = "2099-01-01", ctpExpiry = "2099-01-01")),
        activeVehicleId = "v1",
    )

    @Test fun unlockIsRefusedAndNoSessionStarts() {
        val m = model(null)
        // The stub refuses every unlock code with a 403 and that text, so the model must show it,
        // keep no token and clear busy.
        m.unlock("ABC-123")
        until("the answer") { m.state.value.message != null }
        assertTrue(m.state.value.message!!.contains("not valid"))
        assertNull(m.state.value.token)
        assertFalse(m.state.value.busy)
    }

    @Test fun goingOnlineIsRefusedUntilTheDocumentsAreThere() {
        stub.putDriver("t1", Me(profile = ready.copy(vehicles = emptyList())))
        val m = model("t1")
        m.loaded()
        m.setOnline(true)
        // Checked at once with no waiting: with no vehicle the refusal is set right away, and the
        // stub's copy staying offline shows nothing was saved.
        assertEquals("Fix the items above before going online.", m.state.value.message)
        assertFalse(m.state.value.profile.online)
        assertFalse(stub.driver("t1")!!.profile!!.online)
    }

    @Test fun anAcceptedRideRunsToTheTripLog() {
        stub.putDriver("t2", Me(profile = ready, slug = "kondwani"))
        val m = model("t2")
        m.loaded()
        m.setOnline(true)
        until("going online") { stub.driver("t2")!!.profile!!.online && m.state.value.message == "You are online" }
        val offer = stub.offerRide("t2", DriverRide(riderName = "Tiya", pickup = "Area 3", dropoff = "Area 47", km = 5.0, minutes = 12.0, fare = 6_000.0))
        m.setForeground(true)
        until("the offer") { m.state.value.offers.map { it.id } == listOf(offer.id) }

        // The stub allows only accepted, then arrived, then onboard, and answers 409 to any other
        // step, so each action waits for the last one to finish.
        for ((action, status) in listOf("accept" to "accepted", "arrived" to "arrived", "start" to "onboard")) {
            m.rideAction(offer.id, action)
            until(action) { m.state.value.acting == null && m.state.value.active.singleOrNull()?.status == status }
        }
        m.rideAction(offer.id, "complete", "mpesa")
        until("the trip log") { m.state.value.trips.isNotEmpty() && m.state.value.acting == null }

        val trip = m.state.value.trips.single()
        assertEquals(listOf("Tiya", "Area 3", "Area 47", "mpesa", "BT 4521"), listOf(trip.riderName, trip.pickup, trip.dropoff, trip.payment, trip.vehiclePlate))
        assertEquals(6_000.0, trip.fare, 0.0)
        // The model's trip equals the one the stub stored, with the id, date and plate the stub
        // filled in; completing also leaves the ride in recent as completed.
        assertEquals(listOf(trip), stub.trips("t2"))
        assertTrue(m.state.value.active.isEmpty())
        assertEquals("completed", m.state.value.recent.single().status)
        assertEquals("Ride completed and saved to your trip log.", m.state.value.message)
    }

    @Test fun theOpenMarketTakesACounterOfferAndRefusesWhatCannotBeTaken() {
        // Poor's balance of 0 is below the 500 fee, so the stub refuses its accept with 402.
        // Late's 5,000 passes that check, so its refusal comes from the closed request.
        stub.putDriver("poor", Me(profile = ready.copy(online = true)), DriverFees(balance = 0.0, feePerRide = 500.0))
        stub.putDriver("late", Me(profile = ready.copy(online = true)), DriverFees(balance = 5_000.0, feePerRide = 500.0))
        // The request is posted for "gari", which must match the type the stub reads from the
        // active vehicle (or its "gari" fallback) for the request to show in the feed.
        val req = stub.postMarketRequest("gari", MarketRequest(riderName = "Tiya", pickup = "Area 3", dropoff = "Area 47", fare = 6_000.0))
        val m = model("poor")
        m.loaded()
        m.setForeground(true)
        until("the market") { m.state.value.market.map { it.id } == listOf(req.id) }

        m.marketAction(req.id, "accept")
        until("the refusal") { m.state.value.message != null && m.state.value.acting == null }
        assertEquals("Top up your fees to take Open Market rides.", m.state.value.message)

        // A counter-offer is not checked against the balance, so the same poor driver can still
        // offer 5,500; takeCounter then closes the request and makes that amount the fare of an
        // active ride.
        m.marketAction(req.id, "counter", 5_500.0)
        until("my offer") { m.state.value.market.singleOrNull()?.myOffer == 5_500.0 }
        stub.takeCounter(req.id, "poor")
        m.setForeground(true)
        until("the ride, off the market") { m.state.value.active.singleOrNull()?.fare == 5_500.0 && m.state.value.market.isEmpty() }

        val other = model("late")
        other.loaded()
        other.marketAction(req.id, "accept")
        until("the answer") { other.state.value.message != null && other.state.value.acting == null }
        // The stub sends 409 "This request is no longer open.", so this different wording comes
        // from the view model.
        assertEquals("Sorry, this ride has already been taken or has ended.", other.state.value.message)
    }

    @Test fun aTripTypedInIsSavedThenDeleted() {
        stub.putDriver("t5", Me(profile = ready))
        val m = model("t5")
        m.loaded()
        var done = false
        m.addTrip(Trip(date = "2026-12-20", riderName = "Tiya", fare = 3_000.0, payment = "cash")) { done = true }
        until("the save") { done }
        val saved = stub.trips("t5").single()
        assertTrue(saved.id.isNotBlank())
        assertEquals(listOf(saved), m.state.value.trips)

        m.deleteTrip(saved.id)
        until("the delete") { stub.trips("t5").isEmpty() }
        assertTrue(m.state.value.trips.isEmpty())
    }
}
