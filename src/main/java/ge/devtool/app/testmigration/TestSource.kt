package ge.devtool.app.testmigration

import java.nio.file.Files
import java.nio.file.Path

/**
 * Computes a [SourceRef] from a [ScannedTest] and reads the spanned lines back out
 * of a file.
 */
internal object TestSource {

    /** Build a [SourceRef] from a scanned test. */
    fun methodRef(test: ScannedTest): SourceRef =
        SourceRef("${test.className}.${test.methodName}", test.filePath, test.startLine, test.endLine)

    /** Read the lines [ref] spans out of its workspace file, or null if unreadable. */
    fun block(rootDir: Path, ref: SourceRef): List<String>? {
        val lines = readSourceLines(rootDir, ref.file) ?: return null
        // Clamps both ends so a range past the file end or starting before line 1 yields a shorter
        // or empty list instead of throwing. Example: startLine 3, endLine 5 on a 4-line file
        // gives indices 2 until 4.
        val from = (ref.startLine - 1).coerceIn(0, lines.size)
        val to = ref.endLine.coerceIn(from, lines.size)
        return lines.subList(from, to)
    }

    /** Read a workspace-relative source file's lines, or null if outside the root, missing or unreadable. */
    private fun readSourceLines(rootDir: Path, file: String): List<String>? {
        val resolved = rootDir.resolve(file).normalize()
        // Rejects paths like "../x" that normalize outside the workspace root, so only files under
        // it are read.
        if (!resolved.startsWith(rootDir.normalize())) return null
        return runCatching { Files.readAllLines(resolved) }.getOrNull()
    }
}
