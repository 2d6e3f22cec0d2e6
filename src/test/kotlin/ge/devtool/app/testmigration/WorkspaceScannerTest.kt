/*
 * Runs WorkspaceScanner.scan end to end on small workspaces written into a JUnit temporary folder,
 * then checks the merged ScanResult. The checks cover which Android and iOS tests it finds, their
 * ids, frameworks, evidence, tags and reference closures, the errors it reports, how ScanOptions
 * shape the walk, and whether a result reads back as source lines and survives JSON. Every file
 * goes through writeFile, which trims indentation, so expected lines and spans count from the
 * trimmed text. Ids take the form platform:group:class#method.
 */
package ge.devtool.app.testmigration

import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir
import testscan.writeFile

class WorkspaceScannerTest {
    /**
     * JUnit fills this field with a fresh temporary folder before each test method runs, so the
     * lateinit is set by the time any test body or writeAndroid touches root.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Writes five androidTest sources, each covering one Android detection path: an Espresso
     * import, a UiDevice use in Java, UI use inherited from a Compose base class, a base class
     * with no tests, and a plain test with no UI use.
     */
    private fun writeAndroid() {
        // Carries a @Before method, a custom @Smoke tag and a @RunWith runner, so it feeds the
        // tags, runWith and reference-closure assertions.
        root.writeFile("app/src/androidTest/java/com/ex/LoginTest.kt", """
            package com.ex

            import androidx.test.espresso.Espresso.onView
            import org.junit.runner.RunWith

            @RunWith(AndroidJUnit4::class)
            class LoginTest {
                @Before
                fun prepare() {}

                @Smoke
                @Test
                fun login() {
                    onView(null)
                }
            }
        """)
        // Has no imports at all; only the UiDevice type in the method body marks it, and the test
        // expects that to yield UIAUTOMATOR.
        root.writeFile("app/src/androidTest/java/com/ex/DeviceTest.java", """
            package com.ex;

            public class DeviceTest {
                @Test
                public void home() { UiDevice d = null; }
            }
        """)
        // Has no test methods, so it is never listed itself; it only supplies the Compose import
        // that CartTest inherits.
        root.writeFile("app/src/androidTest/java/com/ex/BaseComposeTest.kt", """
            package com.ex
            import androidx.compose.ui.test.junit4.createComposeRule
            open class BaseComposeTest { val rule = createComposeRule() }
        """)
        // Its UI use comes only through the supertype, which produces the evidence text "extends
        // BaseComposeTest (imports androidx.compose.ui.test)".
        root.writeFile("app/src/androidTest/java/com/ex/CartTest.kt", """
            package com.ex
            class CartTest : BaseComposeTest() {
                @Test fun opens() {}
            }
        """)
        // Has a test but no UI use, so this is the single test counted in skippedNonUi.
        root.writeFile("app/src/androidTest/java/com/ex/MathTest.kt", """
            package com.ex
            class MathTest { @Test fun adds() { check(true) } }
        """)
    }

    @Test
    fun `finds Android UI tests and skips the others`() {
        writeAndroid()
        val result = WorkspaceScanner.scan(root)
        // Comparing the keys of this map as a set makes the check independent of the order of
        // result.tests.
        val byId = result.tests.associateBy { it.id }
        assertEquals(
            setOf("android:app:com.ex.LoginTest#login", "android:app:com.ex.DeviceTest#home", "android:app:com.ex.CartTest#opens"),
            byId.keys,
        )
        val login = byId.getValue("android:app:com.ex.LoginTest#login")
        assertEquals(setOf(TestFramework.ESPRESSO), login.frameworks)
        assertEquals("imports androidx.test.espresso", login.uiEvidence)
        assertEquals(listOf(ScannedTag("Smoke")), login.tags)
        assertEquals("AndroidJUnit4", login.runWith)
        // Only the @Before method appears; the onView call adds nothing because no declaration of
        // onView exists anywhere in the workspace.
        assertEquals(listOf("prepare"), login.referenceClosure.map { it.name })
        assertEquals(setOf(TestFramework.UIAUTOMATOR), byId.getValue("android:app:com.ex.DeviceTest#home").frameworks)
        val cart = byId.getValue("android:app:com.ex.CartTest#opens")
        assertEquals(setOf(TestFramework.COMPOSE), cart.frameworks)
        assertEquals("extends BaseComposeTest (imports androidx.compose.ui.test)", cart.uiEvidence)
        // MathTest#adds is the only test without UI use.
        assertEquals(1, result.skippedNonUi)
        assertEquals(emptyList(), result.errors)
    }

    @Test
    fun `finds iOS UI tests through targets, folders and test plans`() {
        // The project declares a classic target AppUITests whose sources phase lists
        // LoginUITests.swift and Gone.swift in group AppUITests. It also declares a target
        // SyncUITests backed only by the synchronized folder S1. Gone.swift is never written,
        // which yields the single error asserted at the end.
        root.writeFile("ios/App.xcodeproj/project.pbxproj", """
            {
                objects = {
                    F1 = { isa = PBXFileReference; path = LoginUITests.swift; sourceTree = "<group>"; };
                    F2 = { isa = PBXFileReference; path = Gone.swift; sourceTree = "<group>"; };
                    G1 = { isa = PBXGroup; children = (F1, F2); path = AppUITests; sourceTree = "<group>"; };
                    B1 = { isa = PBXBuildFile; fileRef = F1; };
                    B2 = { isa = PBXBuildFile; fileRef = F2; };
                    P1 = { isa = PBXSourcesBuildPhase; files = (B1, B2); };
                    T1 = { isa = PBXNativeTarget; name = AppUITests; buildPhases = (P1); productType = "com.apple.product-type.bundle.ui-testing"; };
                    S1 = { isa = PBXFileSystemSynchronizedRootGroup; path = SyncUITests; sourceTree = "<group>"; };
                    T2 = { isa = PBXNativeTarget; name = SyncUITests; fileSystemSynchronizedGroups = (S1); productType = "com.apple.product-type.bundle.ui-testing"; };
                };
            }
        """)
        root.writeFile("ios/AppUITests/LoginUITests.swift", """
            class LoginUITests: XCTestCase {
                override func setUpWithError() throws {}
                func testLogin() {}
                func testSkip() {}
            }
        """)
        // No sources phase lists this file; it belongs to SyncUITests only through the
        // synchronized folder.
        root.writeFile("ios/SyncUITests/SyncTests.swift", """
            class SyncTests: XCTestCase {
                func testA() {}
                func testB() {}
            }
        """)
        // Belongs to no target, so it can only be found by its folder name and its XCUIApplication
        // launch, as the "in folder" evidence asserted below shows.
        root.writeFile("ios/ExtraUITests/ExtraTests.swift", """
            class ExtraTests: XCTestCase {
                func testExtra() { XCUIApplication().launch() }
            }
        """)
        // Targets AppUITests with testSkip skipped and SyncUITests with only testA selected. This
        // tags testLogin and testA but not testSkip, testB or testExtra.
        root.writeFile("ios/Smoke.xctestplan", """
            { "testTargets": [
                { "target": { "name": "AppUITests" }, "skippedTests": ["LoginUITests/testSkip()"] },
                { "target": { "name": "SyncUITests" }, "selectedTests": ["SyncTests/testA()"] }
            ] }
        """)
        val result = WorkspaceScanner.scan(root)
        val byId = result.tests.associateBy { it.id }
        // The tag's value is the plan's file name without the .xctestplan extension.
        val smoke = listOf(ScannedTag("TestPlan", "Smoke"))
        assertEquals(
            mapOf(
                "ios:AppUITests:LoginUITests#testLogin" to smoke,
                "ios:AppUITests:LoginUITests#testSkip" to emptyList(),
                "ios:SyncUITests:SyncTests#testA" to smoke,
                "ios:SyncUITests:SyncTests#testB" to emptyList(),
                "ios:ExtraUITests:ExtraTests#testExtra" to emptyList(),
            ),
            byId.mapValues { it.value.tags },
        )
        val login = byId.getValue("ios:AppUITests:LoginUITests#testLogin")
        // Only setUpWithError counts as setup; the sibling test testSkip is not pulled into the
        // closure.
        assertEquals(listOf("setUpWithError"), login.referenceClosure.map { it.name })
        assertEquals("in UI test target AppUITests", login.uiEvidence)
        assertEquals("in UI test target SyncUITests", byId.getValue("ios:SyncUITests:SyncTests#testA").uiEvidence)
        assertEquals("in folder ios/ExtraUITests", byId.getValue("ios:ExtraUITests:ExtraTests#testExtra").uiEvidence)
        // Gone.swift is listed in AppUITests but missing on disk, so it is the one source counted
        // here, reported against the project file.
        assertEquals(
            listOf(ScanError("ios/App.xcodeproj/project.pbxproj", "AppUITests: 1 source file(s) outside the folder or missing")),
            result.errors,
        )
    }

    @Test
    fun `the walk honours its options and skips foreign folders`() {
        // A minimal test with an onView call, copied into several folders so that only the copies
        // the walk should keep produce a test.
        val test = "class A {\n@Test fun t() { onView() }\n}"
        // The Pods, dot-folder and app/build copies are all expected to be skipped, leaving only
        // app's copy.
        for (dir in listOf("app", "Pods/p", ".hidden", "app/build")) root.writeFile("$dir/src/androidTest/A.kt", test)
        root.writeFile("app/build.gradle", "")
        // Appends a comment of 200 characters so this copy exceeds maxFileBytes = 200 while the
        // other copies stay under it. It is then reported as an error and not scanned.
        root.writeFile("big/src/androidTest/A.kt", test + "\n// " + "x".repeat(200))
        var progress = 0
        // progressCallback only counts its calls here; maxFileBytes lowers the size cap for this
        // scan.
        val result = WorkspaceScanner.scan(root, ScanOptions(progressCallback = { progress++ }, maxFileBytes = 200))
        assertEquals(listOf("android:app:A#t"), result.tests.map { it.id })
        assertEquals(listOf(ScanError("big/src/androidTest/A.kt", "skipped: over 200 bytes")), result.errors)
        assertTrue(progress > 0)
        // A cancelCheck that always returns true makes scan throw CancellationException instead of
        // returning a result.
        assertFailsWith<CancellationException> { WorkspaceScanner.scan(root, ScanOptions(cancelCheck = { true })) }
    }

    @Test
    fun `reads a scanned test's source lines back`() {
        writeAndroid()
        val test = WorkspaceScanner.scan(root).tests.first { it.methodName == "login" }
        // The block starts at the first annotation rather than at fun and keeps the indentation of
        // the trimmed source, so the test's span runs from @Smoke to the closing brace.
        assertEquals(
            listOf("    @Smoke", "    @Test", "    fun login() {", "        onView(null)", "    }"),
            TestSource.block(root, TestSource.methodRef(test)),
        )
    }

    @Test
    fun `the result survives a JSON round trip`() {
        writeAndroid()
        val result = WorkspaceScanner.scan(root)
        val json = Json.encodeToString(result)
        // Equality of the data classes after decoding means every field, including nested tags and
        // references, is serialized.
        assertEquals(result, Json.decodeFromString<ScanResult>(json))
        // Enum values such as TestFramework and TestPlatform are written by their names.
        assertTrue("\"ESPRESSO\"" in json && "\"ANDROID\"" in json)
    }
}
