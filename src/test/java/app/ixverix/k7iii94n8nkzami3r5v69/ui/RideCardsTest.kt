/*
 * Renders the live-ride and ride-list composables on their own from hand-built DriverState values,
 * with no server involved. Every onRide call is recorded instead of being acted on. Each test taps
 * buttons and compares the recorded calls in order, each as id, action, payment and reason.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import app.ixverix.k7iii94n8nkzami3r5v69.AppHarness
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverRide
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverState
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.LiveRides
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.RidesSection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ride cards show from a DriverState and send each action through onRide. */
@RunWith(RobolectricTestRunner::class)
class RideCardsTest : AppHarness() {
    private val sent = mutableListOf<List<String>>()
    private val ride = DriverRide(id = "r1", riderName = "Tiya", pickup = "Area 3", dropoff = "Area 47", km = 5.0, minutes = 12.0, fare = 6_000.0)

    private fun cards(state: DriverState) = show {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            LiveRides(state, { id, action, payment, reason -> sent += listOf(id, action, payment, reason) })
            RidesSection(state, true, { id, action, payment, reason -> sent += listOf(id, action, payment, reason) })
        }
    }

    /**
     * Gives the instant s seconds ahead in UTC, formatted with milliseconds and a Z, in the same
     * form as the offer expiry times the stub writes.
     */
    private fun inSeconds(s: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + s * 1000))

    @Test fun anOfferIsAcceptedOrDeclined() {
        cards(DriverState(offers = listOf(ride.copy(offerExpiresAt = inSeconds(90)))))
        see("New ride request")
        tap("Accept MWK 6,000")
        tap("Decline")
        // Accept and decline both carry "cash" as the payment and an empty reason.
        assertEquals(listOf(listOf("r1", "accept", "cash", ""), listOf("r1", "decline", "cash", "")), sent)
    }

    @Test fun anActiveRideMovesOnAndCompletesWithThePaymentTaken() {
        cards(DriverState(active = listOf(ride.copy(status = "accepted"), ride.copy(id = "r2", status = "onboard"))))
        tap("I have arrived")
        tap("Airtel Money")
        tap("Complete · MWK 6,000")
        tap("Cancel ride")
        // Arrived and cancel carry no payment, while complete carries "mpesa" after Airtel Money
        // was picked, the same name the Business page uses to store that number. Cancel is sent
        // for r1, the accepted ride, not for the onboard r2.
        assertEquals(listOf(listOf("r1", "arrived", "", ""), listOf("r2", "complete", "mpesa", ""), listOf("r1", "cancel", "", "")), sent)
    }

    @Test fun aRecentRideShowsItsFareAndReportsTheRider() {
        cards(DriverState(recent = listOf(ride.copy(status = "completed"))))
        see("Tiya")
        see("MWK 6,000")
        tap("Report rider")
        ui.onNode(hasSetTextAction()).performTextInput("Rider was abusive at the end")
        tap("Send report")
        // A flag carries the typed text as its reason, with "cash" as the payment.
        assertEquals(listOf(listOf("r1", "flag", "cash", "Rider was abusive at the end")), sent)
    }
}
