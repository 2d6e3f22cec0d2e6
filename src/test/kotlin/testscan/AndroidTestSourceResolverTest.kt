/*
 * Checks that AndroidTestSourceResolver maps a file to the module folder whose androidTest source
 * set holds it, or to null when none does. It covers a Kotlin DSL block, index-style access,
 * Groovy srcDirs assignment and the default src/androidTest* layout.
 */
package testscan

import ge.devtool.app.testmigration.ScanOptions
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class AndroidTestSourceResolverTest {
    @Test
    fun `assigns files to the module of their test source set`(@TempDir root: Path) {
        // The srcDir inside the line comment has to be ignored, so feature/commented stays
        // unresolved while feature/uitests resolves.
        root.writeFile("feature/build.gradle.kts", """
            android {
                sourceSets {
                    // androidTest srcDir("commented")
                    androidTest {
                        java.srcDir("uitests")
                    }
                }
            }
        """)
        root.writeFile("other/build.gradle", "sourceSets[\"androidTest\"].java.srcDir(\"e2e\")")
        root.writeFile("groovy/build.gradle", "sourceSets.getByName('androidTest') {\n    java.srcDirs = ['it']\n}")
        // lib/core has no build file yet resolves through src/androidTestDebug, so
        // variant-suffixed default folders count; app/src/main is no test source set.
        val expected = mapOf(
            "lib/core/src/androidTestDebug/A.kt" to "lib/core",
            "feature/uitests/B.kt" to "feature",
            "other/e2e/C.kt" to "other",
            "groovy/it/F.kt" to "groovy",
            "feature/commented/D.kt" to null,
            "app/src/main/E.kt" to null,
        )
        // The files are empty because only their paths matter, but they must exist before
        // ScanResult.scan walks the folder.
        expected.keys.forEach { root.writeFile(it, "") }
        val resolver = AndroidTestSourceResolver(ScanResult.scan(root, ScanOptions()))
        assertEquals(expected, expected.mapValues { resolver.resolveSourceSet(root.resolve(it.key)) })
    }
}
