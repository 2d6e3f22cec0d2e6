package testscan

/**
 * Blanks out everything that is not code -- comments, string and char literals --
 * while leaving every character (including newlines) at its original index.
 *
 * Interpolation holes (`${}`, `\()`) are real code and are preserved.
 */
internal class CodeMasker(private val source: String, private val dialect: ProgrammingLanguage) {

    private val buffer = StringBuilder(source)
    private var pos = 0

    fun toText(): String {
        // Each call with no closer consumes to the end, so this loop runs once; a stray closer
        // cannot stop it early.
        while (pos < source.length) skipUntil(null)
        return buffer.toString()
    }

    // Consumes the body of an interpolation hole (or the whole file when closer is
    // null). Holes nest, so each level tracks its own brace depth -- skipString()
    // recurses for strings inside a hole and would otherwise clobber a shared count.
    private fun skipUntil(closer: Char?) {
        val opener = if (closer == '}') '{' else '('
        var depth = 0
        while (pos < source.length) {
            if (!skipNonCode()) {
                val ch = source[pos]
                if (closer != null && ch == closer) {
                    if (depth == 0) return
                    depth--
                } else if (closer != null && ch == opener) {
                    depth++
                }
                pos++
            }
        }
    }

    // Skips one comment / string / literal that starts at 'pos', returning whether there
    // was one. Leaves 'pos' unchanged when the source is plain code.
    private fun skipNonCode(): Boolean = when {
        source.startsWith("//", pos) -> { skipLineComment(); true }
        source.startsWith("/*", pos) -> { skipBlockComment(); true }
        source.startsWith("\"\"\"", pos) -> { skipString(triple = true); true }
        source[pos] == '"' -> { skipString(triple = false); true }
        // A single quote starts a character literal, except in Swift
        source[pos] == '\'' && dialect != ProgrammingLanguage.SWIFT -> { skipCharLiteral(); true }
        else -> false
    }

    // Blanks [from, to), preserving newlines so line numbering is unchanged.
    private fun blankRange(from: Int, to: Int) {
        val end = minOf(to, source.length)
        for (i in from until end) {
            if (source[i] != '\n') buffer[i] = ' '
        }
    }

    private fun skipLineComment() {
        val end = source.indexOf('\n', pos).let { if (it < 0) source.length else it }
        blankRange(pos, end)
        pos = end
    }

    private fun skipBlockComment() {
        val start = pos
        val nests = dialect != ProgrammingLanguage.JAVA
        var depth = 0
        while (pos < source.length) {
            when {
                source.startsWith("/*", pos) && (nests || depth == 0) -> { depth++; pos += 2 }
                // An unterminated comment blanks everything to the end of the file.
                source.startsWith("*/", pos) -> { pos += 2; depth--; if (depth == 0) break }
                else -> pos++
            }
        }
        blankRange(start, pos)
    }

    private fun skipCharLiteral() {
        val start = pos
        ++pos
        while (pos < source.length && source[pos] != '\'' && source[pos] != '\n') {
            // A backslash skips the escaped character, so `'\''` does not end at its second quote.
            pos += if (source[pos] == '\\') 2 else 1
        }
        if (pos < source.length && source[pos] == '\'') ++pos
        // The quotes themselves stay, so a literal still reads as a token; only its contents are
        // blanked.
        blankRange(start + 1, pos - 1)
    }

    private fun skipString(triple: Boolean) {
        val delimiter = if (triple) "\"\"\"" else "\""
        pos += delimiter.length
        var start = pos
        while (pos < source.length) {
            when {
                source.startsWith(delimiter, pos) -> {
                    blankRange(start, pos)
                    pos += delimiter.length
                    return
                }
                // A plain string never spans a line, so a missing closing quote masks only the
                // rest of that line.
                !triple && source[pos] == '\n' -> {
                    blankRange(start, pos)
                    return
                }
                isInterpolation() -> {
                    blankRange(start, pos)
                    pos += 2
                    // The hole is code and stays unmasked; on return pos sits on its closer, which
                    // the next line steps over.
                    skipUntil(if (dialect == ProgrammingLanguage.SWIFT) ')' else '}')
                    if (pos < source.length) ++pos
                    start = pos
                }
                // Escapes skip two characters so `\"` does not end the string.
                source[pos] == '\\' -> pos += 2
                else -> pos++
            }
        }
        blankRange(start, pos)
    }

    private fun isInterpolation(): Boolean = when (dialect) {
        ProgrammingLanguage.KOTLIN -> source.startsWith("\${", pos)
        ProgrammingLanguage.JAVA -> false
        // Swift interpolates with a backslash
        ProgrammingLanguage.SWIFT -> source.startsWith("\\(", pos)
    }
}
