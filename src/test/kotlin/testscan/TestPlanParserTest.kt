/*
 * Checks TestPlanParser.findTestTags: a test gets one TestPlan tag named after each plan whose
 * target runs it. Targets that are disabled, hold a malformed skip list or select nothing give no
 * tag.
 */
package testscan

import ge.devtool.app.testmigration.ScannedTag
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class TestPlanParserTest {
    @Test
    fun `maps tests to the plans that run them`(@TempDir root: Path) {
        val plan = root.writeFile("Plan.xctestplan", """
            { "testTargets": [
                { "target": { "name": "Off" }, "enabled": false },
                { "target": { "name": "Bad" }, "skippedTests": "A" },
                { "target": { "name": "None" }, "selectedTests": [] },
                { "target": { "name": "T" }, "skippedTests": ["Skipped"] }
            ] }
        """)
        // The broken plan file is read alongside the valid one and doesn't stop the valid plan
        // from being used.
        val parser = TestPlanParser(listOf(plan, root.writeFile("Broken.xctestplan", "{ not json")))
        val tag = listOf(ScannedTag("TestPlan", "Plan"))
        // Target T runs every class except the skipped one, so Other/testB is tagged.
        assertEquals(tag, parser.findTestTags("T", "Other", "testB"))
        // A skipped class name covers all of its tests, an empty selectedTests list selects
        // nothing, and a string in place of a skippedTests array gives no tag.
        for ((target, testClass) in listOf("Off" to "A", "Bad" to "A", "None" to "A", "T" to "Skipped")) {
            assertEquals(emptyList(), parser.findTestTags(target, testClass, "testA"), target)
        }
    }
}
