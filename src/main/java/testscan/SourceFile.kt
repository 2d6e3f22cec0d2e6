/*
 * Pairs a path string with the ParsedSource for that file.
 */
package testscan

data class SourceFile(
    val path: String,
    val source: ParsedSource,
)
