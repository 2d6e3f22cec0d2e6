package testscan

import java.nio.file.Files
import java.nio.file.Path

internal class AndroidTestSourceResolver(private val workspace: ScanResult) {
    private val moduleRoots: Map<Path, Path> = buildModuleRoots()

    fun resolveSourceSet(path: Path): String? {
        val relative = workspace.root.relativize(path)
        val components = (0 until relative.nameCount).map { relative.getName(it).toString() }

        // The first "src" followed by a test source-set name marks the module; e.g.
        // "lib/core/src/androidTest/Foo.kt" gives "lib/core".
        val conventionIndex = components.indices.firstOrNull { i ->
            components[i] == "src" && components.getOrNull(i + 1)?.startsWithTestPrefix() == true
        }
        if (conventionIndex != null) {
            return components.take(conventionIndex).joinPath()
        }

        // Fall back to test source directories declared in build scripts.
        val sourceDir = moduleRoots.keys.firstOrNull { path.startsWith(it) } ?: return null

        val modulePath = workspace.root.relativize(moduleRoots.getValue(sourceDir))
        val moduleComponents = (0 until modulePath.nameCount).map { modulePath.getName(it).toString() }
        // An empty result, when the build file sits at the scan root, falls back to the root's own
        // name.
        return moduleComponents.filter { it.isNotEmpty() }.joinPath()
    }

    private fun String.startsWithTestPrefix(): Boolean = testSourceNames.any { startsWith(it) }

    private fun List<String>.joinPath(): String =
        joinToString("/").ifEmpty { workspace.root.fileName?.toString() ?: "app" }

    private fun buildModuleRoots(): Map<Path, Path> {
        val roots = mutableMapOf<Path, Path>()
        workspace.filesEndingWith(".gradle", ".gradle.kts")
            .filterNot { it.fileName.toString().startsWith("settings.") }
            .forEach { buildFile ->
                val content = runCatching { Files.readString(buildFile) }.getOrDefault("")
                parseTestSourceDirs(content).forEach { dir ->
                    roots[buildFile.parent.resolve(dir).normalize()] = buildFile.parent
                }
            }
        return roots
    }

    // Scans the raw lines for quoted source directories, using the masked lines to
    // ignore comments and strings when matching keywords and tracking brace depth.
    private fun parseTestSourceDirs(text: String): List<String> {
        val result = mutableListOf<String>()
        val lines = text.lines()
        val maskedLines = MaskedSource(text, ProgrammingLanguage.KOTLIN).masked.lines()
        var depth = 0
        var blockStart = -1
        lines.forEachIndexed { index, rawLine ->
            val code = maskedLines.getOrElse(index) { "" }
            // A line opening an androidTest block records the depth outside it; the block stays
            // open until depth falls back to that value, so nested srcDir calls inside it are
            // still matched.
            if (blockStart < 0 && code.isNotBlank() && androidTestBlock.containsMatchIn(rawLine)) {
                blockStart = depth
            }
            // A line naming androidTest outside any block, such as
            // sourceSets["androidTest"].java.srcDir(...), also counts on its own.
            val inAndroidTestContext = blockStart >= 0 || rawLine.contains("androidTest")
            if (inAndroidTestContext && srcDirPattern.containsMatchIn(code)) {
                result += quotedString.findAll(rawLine)
                    .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
                    .filterNot { it == "androidTest" || it.startsWith("src/androidTest") }
            }
            // Braces are counted on the masked line so braces in strings or comments do not shift
            // depth.
            depth += code.count { it == '{' } - code.count { it == '}' }
            if (blockStart >= 0 && depth <= blockStart) {
                blockStart = -1
            }
        }
        return result
    }

    private companion object {
        val testSourceNames: List<String> = listOf("androidTest", "androidInstrumentedTest", "androidDeviceTest")
        val androidTestBlock = Regex("""(\bandroidTest|["']androidTest["']\s*\))\s*\{""")
        val srcDirPattern = Regex("""srcDirs?\b|directories\.add|setSrcDirs""")
        /**
         * Strings containing $ are skipped, as templates cannot be resolved here.
         */
        val quotedString = Regex("\"([^\"\$]+)\"|'([^'\$]+)'")
    }
}
