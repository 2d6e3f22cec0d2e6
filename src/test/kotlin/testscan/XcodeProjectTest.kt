/*
 * Checks that XcodeProject.listUiTestTargets keeps only UI-testing targets and resolves each
 * source file path according to its sourceTree.
 */
package testscan

import ge.devtool.app.testmigration.ScanOptions
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class XcodeProjectTest {
    @Test
    fun `lists UI-testing targets with their resolved sources`(@TempDir root: Path) {
        // F1 resolves through nested group paths (G0 has none, G1 adds UI) to ios/UI/Sub/A.swift.
        // SOURCE_ROOT is taken from ios, an absolute path is kept as is, and the
        // BUILT_PRODUCTS_DIR file is dropped. The unit-test target T2 is left out even though it
        // shares the same phase.
        val project = root.writeFile("ios/App.xcodeproj/project.pbxproj", """
            { objects = {
                G0 = { isa = PBXGroup; children = (G1); sourceTree = "<group>"; };
                G1 = { isa = PBXGroup; children = (F1); path = UI; sourceTree = "<group>"; };
                F1 = { isa = PBXFileReference; path = Sub/A.swift; sourceTree = "<group>"; };
                F2 = { isa = PBXFileReference; path = B.swift; sourceTree = SOURCE_ROOT; };
                F3 = { isa = PBXFileReference; path = /abs/C.swift; sourceTree = "<absolute>"; };
                F4 = { isa = PBXFileReference; path = D.swift; sourceTree = BUILT_PRODUCTS_DIR; };
                B1 = { fileRef = F1; }; B2 = { fileRef = F2; }; B3 = { fileRef = F3; }; B4 = { fileRef = F4; };
                P1 = { isa = PBXSourcesBuildPhase; files = (B1, B2, B3, B4); };
                T1 = { isa = PBXNativeTarget; name = UI; buildPhases = (P1); productType = "com.apple.product-type.bundle.ui-testing"; };
                T2 = { isa = PBXNativeTarget; name = Unit; buildPhases = (P1); productType = "com.apple.product-type.bundle.unit-test"; };
            }; }
        """)
        // ios is the folder holding App.xcodeproj and the base for group-relative and SOURCE_ROOT
        // paths.
        val ios = root.resolve("ios")
        assertEquals(
            listOf(UiTestTarget("UI", listOf(ios.resolve("UI/Sub/A.swift"), ios.resolve("B.swift"), Path.of("/abs/C.swift")))),
            XcodeProject(project, ScanResult.scan(root, ScanOptions())).listUiTestTargets(),
        )
    }
}
