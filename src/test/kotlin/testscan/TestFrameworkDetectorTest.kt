/*
 * Checks TestFrameworkDetector.detectFrameworks on parsed Kotlin snippets: the frameworks it
 * reports and its evidence text, or null when nothing is found.
 */
package testscan

import ge.devtool.app.testmigration.TestFramework
import kotlin.test.Test
import kotlin.test.assertEquals

class TestFrameworkDetectorTest {
    private fun detect(source: String) = TestFrameworkDetector.detectFrameworks(SourceParser.parse(source, isJava = false))

    @Test
    fun `finds frameworks by import, call or activity launcher`() {
        // Both frameworks are found, but the evidence cites the Espresso import rather than the
        // onNodeWithText call.
        assertEquals(
            UiUse(setOf(TestFramework.ESPRESSO, TestFramework.COMPOSE), "imports androidx.test.espresso"),
            detect("import androidx.test.espresso.Espresso\nfun a() { rule.onNodeWithText(\"x\") }"),
        )
        // Without an import, the evidence names the call instead.
        assertEquals(UiUse(setOf(TestFramework.COMPOSE), "calls onNodeWithText"), detect("fun a() { rule.onNodeWithText(\"x\") }"))
        // Importing ActivityScenario alone counts as Espresso use.
        assertEquals(
            UiUse(setOf(TestFramework.ESPRESSO), "launches an activity (ActivityScenario)"),
            detect("import androidx.test.core.app.ActivityScenario"),
        )
    }

    @Test
    fun `ignores calls in comments and strings`() {
        // onView appears only inside a comment and a string, which are masked, so nothing is
        // detected and the result is null.
        assertEquals(null, detect("// onView(x)\nval s = \"onView(y)\""))
    }
}
