/*
 * Checks that TestScanner takes runWith from the nearest @RunWith along a test class's supertype
 * chain and skips tests declared outside any class.
 */
package testscan

import ge.devtool.app.testmigration.ScanOptions
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class TestScannerTest {
    @Test
    fun `the nearest RunWith wins and tests outside a class are skipped`(@TempDir root: Path) {
        // Middle carries Near and Far, further up, carries Deep; ChainTest inherits from Middle,
        // so the closer Near is expected to win.
        root.writeFile("app/src/androidTest/ChainTest.kt", """
            @RunWith(Near::class) open class Middle : Far()
            @RunWith(Deep::class) open class Far
            class ChainTest : Middle() { @Test fun t() { onView(x) } }
            @RunWith(Own::class) class OwnTest : Middle() { @Test fun u() { onView(x) } }
            @Test fun loose() { onView(x) }
        """)
        val options = ScanOptions()
        val scan = TestScanner.scan(ScanResult.scan(root, options), options)
        // OwnTest's own @RunWith overrides the Near it would inherit from Middle.
        assertEquals(mapOf("t" to "Near", "u" to "Own"), scan.tests.associate { it.methodName to it.runWith })
        // The top-level loose test has no class, so it is counted as skipped.
        assertEquals(1, scan.skippedNonUi)
    }
}
