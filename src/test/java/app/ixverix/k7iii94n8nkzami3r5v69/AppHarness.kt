package app.ixverix.k7iii94n8nkzami3r5v69

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.ixverix.k7iii94n8nkzami3r5v69.data.Me
import app.ixverix.k7iii94n8nkzami3r5v69.stub.DriverApiStub
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the driver-API stand-in and launches MainActivity against it, as a person would. */
abstract class AppHarness {
    @get:Rule val ui = createEmptyComposeRule()
    val stub = DriverApiStub()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startStub() {
        stub.start()
        System.setProperty("izziii.api.url", stub.url)
        System.setProperty("izziii.route.url", stub.url)
    }

    @After fun stopStub() {
        scenario?.close()
        stub.stop()
    }

    private fun prefs(name: String) =
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Puts the driver into the stand-in and its token into the app, as a past unlock would have. */
    fun signIn(token: String, me: Me) {
        stub.putDriver(token, me)
        prefs("izziii").edit().putString("token", token).commit()
    }

    fun acceptedTerms() = prefs("izziii_terms").edit().putInt("terms_version", 2).commit()

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for a text to show, scrolled into view. */
    fun see(text: String, timeout: Long = 10_000): SemanticsNodeInteraction {
        ui.waitUntil(timeout) { ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        return ui.onAllNodes(hasText(text, substring = true))[0].also { runCatching { it.performScrollTo() } }
    }
}
