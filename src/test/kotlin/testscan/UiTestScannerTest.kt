/*
 * Checks which Swift methods UiTestScanner reports as UI tests: only test methods of XCTestCase
 * classes in folders that launch the app.
 */
package testscan

import ge.devtool.app.testmigration.ScanOptions
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class UiTestScannerTest {
    @Test
    fun `keeps only test methods of XCTestCase classes in folders that launch the app`(@TempDir root: Path) {
        // XCUIApplication appears only in a comment, so this folder doesn't count as launching the
        // app and testA is dropped.
        root.writeFile("A/NoAppUITests/X.swift", "class X: XCTestCase { func testA() {} } // XCUIApplication")
        root.writeFile("B/GoodUITests/Tests.swift", """
            class Base: XCTestCase { let app = XCUIApplication() }
            class Child: Base {
                static func testStatic() {}
                func testParam(x: Int) {}
                func helper() {}
                func testReal() {}
            }
        """)
        val options = ScanOptions()
        val scan = UiTestScanner.scan(ScanResult.scan(root, options), options)
        // Child is an XCTestCase through Base, but the static method, the one with parameters and
        // helper without the test prefix are all excluded.
        assertEquals(listOf("ios:GoodUITests:Child#testReal"), scan.tests.map { it.id })
    }
}
