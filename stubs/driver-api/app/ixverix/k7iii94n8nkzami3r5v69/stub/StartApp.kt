/*
 * The start command of the README: launches MainActivity under Robolectric against the driver-API
 * stand-in and prints the text of each screen it reaches: the terms, then the unlock screen, where
 * the stand-in refuses the code it is given.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.stub

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.ixverix.k7iii94n8nkzami3r5v69.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        val stub = DriverApiStub().start()
        System.setProperty("izziii.api.url", stub.url)
        System.setProperty("izziii.route.url", stub.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            show("I accept")
            ui.onNode(hasText("I accept")).performScrollTo().performClick()
            show("Unlock")
            ui.onNode(hasSetTextAction()).performTextInput("DEMO-123")
            ui.onNode(hasText("Unlock")).performScrollTo().performClick()
            show("not valid")
        }
        stub.stop()
    }

    private fun show(text: String) {
        ui.waitUntil(15_000) { ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        println("──── screen ────")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            n.children.forEach { walk(it) }
        }
        walk(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
