package app.ixverix.k7iii94n8nkzami3r5v69

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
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
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startStub() {
        // The view-model factory keeps the first test's Application for good; each test starts a new phone.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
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

    /** Shows the given content in MainActivity in place of the app's own. */
    fun show(content: @Composable () -> Unit) {
        launch()
        scenario!!.onActivity { it.setContent(content = content) }
    }

    /** Taps the control that shows this text (through its click action, as a snackbar may lie over it). */
    fun tap(text: String) {
        ui.waitUntil(30_000) { ui.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Waits until the stand-in holds what the app sent, letting the app's main thread run meanwhile. */
    fun reaches(check: () -> Boolean) = ui.waitUntil(10_000) { ui.waitForIdle(); check() }

    /** Replaces what the text field with this label holds. */
    fun type(label: String, value: String) {
        val field = ui.onNode(hasSetTextAction() and hasText(label, substring = true))
        runCatching { field.performScrollTo() }
        field.performTextClearance()
        field.performTextInput(value)
    }

    /** Waits for a text to show, scrolled into view. */
    fun see(text: String, timeout: Long = 30_000): SemanticsNodeInteraction {
        try {
            ui.waitUntil(timeout) { ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println(ui.onAllNodes(isRoot())[0].printToString())
            throw e
        }
        return ui.onAllNodes(hasText(text, substring = true))[0].also { runCatching { it.performScrollTo() } }
    }
}
