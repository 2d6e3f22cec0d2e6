/*
 * Walks a directory tree once and keeps a sorted list of candidate source and project files, plus
 * per-file errors. scan gives a ScanVisitor the mutable lists to fill, and builds the result only
 * after the walk ends. The visitor prunes hidden, tooling and build-output directories and keeps
 * files by extension under a size cap. Oversized or unreadable files are recorded as errors
 * instead of stopping the walk.
 */
package testscan

import ge.devtool.app.testmigration.ScanError
import ge.devtool.app.testmigration.ScanOptions
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException

/**
 * Recorded result of a scan pass: the scanned root, the collected files and the errors met on the way.
 */
class ScanResult private constructor(
    val root: Path,
    /** File paths collected during the scan. Sorted for determinism. */
    val files: List<Path>,
    val errors: List<ScanError>,
) {
    /** Return the path relative to the root (forward-slash separators). */
    fun relativePath(path: Path): String = root.relativize(path).toString().replace('\\', '/')

    /**
     * Matches on the whole path string, so any suffix works, not only extensions; with no suffixes
     * the result is empty.
     */
    fun filesEndingWith(vararg suffixes: String): List<Path> =
        files.filter { path -> suffixes.any { path.toString().endsWith(it) } }

    fun filesUnder(subRoot: Path, suffix: String): List<Path> {
        // Path.startsWith compares whole name elements, so a sibling such as root-other does not
        // count as inside root.
        if (!subRoot.startsWith(root)) return emptyList()
        return files.filter { it.startsWith(subRoot) && it.toString().endsWith(suffix) }
    }

    companion object {
        private val SKIP_DIRS = setOf("DerivedData", "Pods", "Carthage", "node_modules")
        private val OUTPUT_DIRS = setOf("build", "out", "intermediates", "generated")
        private val BUILD_SCRIPTS = listOf("build.gradle.kts", "build.gradle")
        /** Source extensions subject to the per-file size cap. */
        private val SOURCE_EXTENSIONS = listOf(".kt", ".java", ".swift")
        /** Build and project files, capped by the total-bytes option. */
        private val PROJECT_MARKERS = listOf(".gradle", ".gradle.kts", "project.pbxproj", ".xctestplan")

        /**
         * A CancellationException thrown by the visitor propagates out of here, and no partial
         * result is returned.
         */
        fun scan(root: Path, options: ScanOptions): ScanResult {
            val files = mutableListOf<Path>()
            val errors = mutableListOf<ScanError>()

            Files.walkFileTree(root, ScanVisitor(root, options, files, errors))

            return ScanResult(root, files.sorted(), errors)
        }

        private class ScanVisitor(
            private val root: Path,
            private val options: ScanOptions,
            private val files: MutableList<Path>,
            private val errors: MutableList<ScanError>,
        ) : SimpleFileVisitor<Path>() {
            /**
             * Counts every file the walk visits, including ones later ignored or skipped, and each
             * new count goes to the progress callback.
             */
            private var visitedCount = 0

            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (options.cancelCheck()) throw CancellationException("Scan cancelled")
                // The root is never pruned, even if its own name matches a skip rule.
                if (dir != root && shouldSkipDir(dir)) return FileVisitResult.SKIP_SUBTREE
                return FileVisitResult.CONTINUE
            }

            private fun shouldSkipDir(dir: Path): Boolean {
                val name = dir.fileName?.toString().orEmpty()
                if (name.startsWith(".")) return true
                if (name in SKIP_DIRS) return true
                // Output-named directories are kept only when deep in a src tree with no build
                // script beside them: app/src/main/java/build gives 5 - 1 = 4 > 3, so it survives
                // unless app/src/main/java/build.gradle exists.
                if (name in OUTPUT_DIRS && (!isDeepInSrc(dir) || hasBuildScriptSibling(dir))) return true
                return false
            }

            private fun hasBuildScriptSibling(dir: Path): Boolean {
                return BUILD_SCRIPTS.any { script ->
                    val candidate = dir.resolveSibling(script)
                    Files.isRegularFile(candidate)
                }
            }

            private fun isDeepInSrc(dir: Path): Boolean {
                val parts = root.relativize(dir).map { it.toString() }
                val srcIndex = parts.lastIndexOf("src")
                // Depth is measured from the last src element, so nested src directories count
                // from the innermost one.
                return srcIndex >= 0 && parts.size - srcIndex > 3
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                visitedCount++
                options.progressCallback(visitedCount)

                // walkFileTree is called without FOLLOW_LINKS, so links report their own
                // attributes and are never collected.
                if (attrs.isSymbolicLink) return FileVisitResult.CONTINUE

                val name = file.fileName.toString()
                val isSource = SOURCE_EXTENSIONS.any { name.endsWith(it) }
                // Source files use the per-file cap and project markers use the total-bytes cap;
                // any other file is dropped without an error.
                val cap = when {
                    isSource -> options.maxFileBytes
                    PROJECT_MARKERS.any { name.endsWith(it) } -> options.maxTotalBytes
                    else -> return FileVisitResult.CONTINUE
                }
                if (attrs.size() > cap) {
                    errors.add(ScanError(relativeKey(file), "skipped: over $cap bytes"))
                    return FileVisitResult.CONTINUE
                }
                files.add(file)
                return FileVisitResult.CONTINUE
            }

            private fun relativeKey(path: Path): String = root.relativize(path).toString().replace('\\', '/')

            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                // Only the exception's class name is kept, and the walk continues past the
                // failure.
                errors.add(ScanError(relativeKey(file), "unreadable: ${exc.javaClass.simpleName}"))
                return FileVisitResult.CONTINUE
            }
        }
    }
}
