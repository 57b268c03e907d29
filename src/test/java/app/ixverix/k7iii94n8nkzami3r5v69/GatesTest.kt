/*
 * Checks the gates a driver meets before the main screens. Each test sets up terms and sign-in
 * through the harness first and only then calls launch(). A fresh install is asked for
 * permissions, shown the terms, then the access-code screen, where the typed code is refused. A
 * driver marked banned stops at the blocked screen, and one marked locked stops at the
 * ended-access card with its pay and recheck buttons.
 */
package app.ixverix.k7iii94n8nkzami3r5v69

import app.ixverix.k7iii94n8nkzami3r5v69.data.Billing
import app.ixverix.k7iii94n8nkzami3r5v69.data.Me
import app.ixverix.k7iii94n8nkzami3r5v69.data.Profile
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gates before the app proper: terms, banned, unlock, locked with the pay card. */
@RunWith(RobolectricTestRunner::class)
class GatesTest : AppHarness() {
    @Test fun aNewPhoneSeesTheTermsThenTheUnlockScreen() {
        launch()
        scenario!!.onActivity {
            // The whole list from the last permission request is compared, so all three must be
            // asked for together and in this order.
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        see("Community terms")
        tap("I accept")
        see("Enter the access code you were given")
        ui.onNode(hasSetTextAction()).performTextInput("ab-12 c")
        tap("Unlock")
        see("This code is not valid.")
    }

    @Test fun aBannedDriverIsBlocked() {
        acceptedTerms()
        signIn("banned", Me(profile = Profile(name = "B"), banned = true))
        launch()
        see("Your account is blocked")
    }

    @Test fun aLockedDriverSeesThePayCard() {
        acceptedTerms()
        // A pay link is supplied, but only the card's texts are checked, not where its button
        // leads.
        signIn("locked", Me(profile = Profile(name = "L", declarationAccepted = true), locked = true,
            accessUntil = "2026-01-01", billing = Billing(payLink = "https://pay.example/izziii")))
        launch()
        see("Your access has ended")
        see("Pay MWK 25,000")
        see("I've paid — check again")
    }
}
