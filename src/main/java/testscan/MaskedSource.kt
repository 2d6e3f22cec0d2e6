/*
 * Pairs the source with a masked copy whose comments and literals are blanked at unchanged
 * indices, so brackets and whitespace are scanned in the copy while indices and lines still refer
 * to the original.
 */
package testscan

class MaskedSource(val source: String, dialect: ProgrammingLanguage) {
    val masked: String = CodeMasker(source, dialect).toText()

    private val lineStarts = source.indices
        .filter { source[it] == '\n' }
        .fold(mutableListOf(0)) { starts, i -> starts.add(i + 1); starts }
        .toIntArray()

    /** The 1-based line containing [index]. */
    fun lineOf(index: Int): Int {
        val i = lineStarts.binarySearch(index)
        return if (i >= 0) i + 1 else -i - 1
    }

    /** The index of the bracket/brace that closes the one opening at [i], or -1. */
    fun matchingCloser(i: Int): Int {
        val close = when (masked[i]) {
            '(' -> ')'
            '[' -> ']'
            '{' -> '}'
            else -> return -1
        }
        val open = masked[i]
        var depth = 0
        // Only the opening kind is counted, so the first step makes depth 1 and other bracket
        // kinds are ignored.
        for (j in i until masked.length) {
            when (masked[j]) {
                open -> depth++
                close -> if (--depth == 0) return j
            }
        }
        return -1
    }

    fun skipSpaces(from: Int): Int {
        var i = from
        while (i < masked.length && masked[i].isWhitespace()) i++
        return i
    }
}
