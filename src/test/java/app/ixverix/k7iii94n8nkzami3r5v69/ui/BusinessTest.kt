/*
 * Walks a signed-in driver through the main tabs and each Business page using the full app UI. The
 * @Before seeds a compliant driver with one vehicle and fees, launches the app, and waits for the
 * plate to show. Each save is checked with reaches against the stub's stored profile or fees, not
 * against the screen.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.ixverix.k7iii94n8nkzami3r5v69.AppHarness
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverFees
import app.ixverix.k7iii94n8nkzami3r5v69.data.MarketRequest
import app.ixverix.k7iii94n8nkzami3r5v69.data.Me
import app.ixverix.k7iii94n8nkzami3r5v69.data.Profile
import app.ixverix.k7iii94n8nkzami3r5v69.data.Vehicle
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in driver goes through the tabs and the Business pages, and each save reaches the server. */
@RunWith(RobolectricTestRunner::class)
class BusinessTest : AppHarness() {
    private val t = "driver-1"
    private fun me() = stub.driver(t)!!.profile!!

    @Before fun driver() {
        acceptedTerms()
        signIn(t, Me(slug = "kondwani", profile = Profile(
            name = "Kondwani Phiri", mobile = "0999 123 456", abn = "123-456", accreditationNo = "L123",
            accreditationExpiry = "2099-01-01", declarationAccepted = true,
            vehicles = listOf(Vehicle(id = "v1", make = "Toyota", model = "IST", plate = "BT 4521", regoExpiry = "2099-01-01", ctpExpiry = "2099-01-01")),
            activeVehicleId = "v1",
        )))
        // Stores the account again with a balance of 2,000 and a fee of 500 per ride; this
        // replaces the whole account, so any trips or rides stored at sign-in are dropped.
        stub.putDriver(t, stub.driver(t)!!, DriverFees(balance = 2_000.0, feePerRide = 500.0))
        launch()
        see("BT 4521")
    }

    @Test fun theTabsGoOnlineAndSaveTheCard() {
        // The online switch must be the only toggleable node on screen, and the stub's profile
        // turning online confirms the save.
        ui.onNode(isToggleable()).performClick()
        reaches { me().online }
        see("You are online")
        tap("Jobs"); see("Jobs waiting")
        tap("Trips"); see("Trip log")
        tap("My QR card"); see("Show my phone number")
        type("Tagline", "Safe and on time")
        tap("Save card")
        reaches { me().card.tagline == "Safe and on time" }
    }

    @Test fun theJobsBannerOpensJobsAndTheDriveTabComesBack() {
        stub.postMarketRequest("gari", MarketRequest(riderName = "Tiya", pickup = "Area 3", dropoff = "Area 47", fare = 6_000.0))
        ui.onNode(isToggleable()).performClick()
        tap("1 job waiting. Tap to open Jobs"); see("Jobs waiting")
        tap("Drive"); see("Toyota IST · BT 4521")
    }

    @Test fun theBusinessPagesSaveToTheServerAndSignOutEnds() {
        tap("Business")
        tap("Profile and compliance"); type("Full name", "Kondwani B. Phiri"); tap("Save")
        reaches { me().name == "Kondwani B. Phiri" }
        // The plate typed as "mz 77" is stored upper-cased, after the existing vehicle.
        tap("Vehicles"); type("Registration number", "mz 77"); tap("Add"); tap("Save")
        reaches { me().vehicles.map { it.plate } == listOf("BT 4521", "MZ 77") }
        tap("My rates"); type("Flagfall (MWK)", "2000"); tap("Save")
        reaches { me().rates.flagfall == 2_000.0 }
        // The field labelled Airtel Money is saved to payments.mpesa.
        tap("Payments I take"); type("Airtel Money number", "0991 000 111"); tap("Save")
        reaches { me().payments.mpesa == "0991 000 111" }
        tap("Fees and credit"); see("Balance")
        type("Amount (MWK)", "5000"); type("Transaction reference", "TX12345"); tap("Report top-up")
        // The top-up is only reported: it lands in the stub's pending list, and the balance is
        // left untouched.
        reaches { stub.fees(t).pending.map { it.reference } == listOf("TX12345") }
        ui.onNodeWithContentDescription("Back").performClick()
        tap("Malawi rules"); see("A current driving licence.")
        ui.onNodeWithContentDescription("Back").performClick()
        tap("Access and billing"); see("Your access runs until")
        ui.onNodeWithContentDescription("Back").performClick()
        tap("Sign out"); see("Sign out?")
        // With the dialog open, two clickable nodes read "Sign out"; the second is pressed, and
        // the access-code screen that follows shows it was the confirmation.
        ui.onAllNodes(androidx.compose.ui.test.hasText("Sign out") and androidx.compose.ui.test.hasClickAction())[1].performClick()
        see("Enter the access code you were given")
    }
}
