package testscan

/**
 * shared declaration-level parsing: preceding annotations, supertypes and the body start.
 *
 * the `modifierKeywords` set holds every bare word the annotation walk-back steps over.
 * it also holds the declaration keywords `class` and `fun`.
 */
object DeclarationParser {

    private val modifierKeywords = setOf(
        "public",
        "private",
        "protected",
        "internal",
        "open",
        "final",
        "abstract",
        "override",
        "suspend",
        "static",
        "data",
        "inner",
        "sealed",
        "enum",
        "inline",
        "synchronized",
        "lateinit",
        "operator",
        "infix",
        "tailrec",
        "external",
        "annotation",
        "fileprivate",
        "mutating",
        "nonisolated",
        "required",
        "convenience",
        "dynamic",
        // declaration keywords, so `@Immutable fun factory()` still reaches its annotation.
        "class",
        "fun",
    )

    /**
     * words that may start a continuation line of a declaration header ahead of its `{`.
     */
    private val signatureKeywords = setOf(
        "where",
        "throws",
        "rethrows",
        "async",
        "extends",
        "implements",
    )

    /**
     * characters that may start a continuation line of a declaration header ahead of its `{`.
     */
    private val delimiterChars = setOf('{', ':', ',', '-', '.', '(', '<')

    /**
     * the annotations preceding `src.masked[from]` plus the position where the walk stopped.
     * bare modifiers are stepped over; anything else ends the walk.
     */
    fun parseAnnotations(src: MaskedSource, from: Int): Pair<List<AnnotationUse>, Int> {
        val annotations = mutableListOf<AnnotationUse>()
        var cursor = from
        while (true) {
            val (nameStart, args) = findAnnotationBefore(src, cursor) ?: break
            val token = src.masked.substring(nameStart, skipNameChars(src, nameStart))
            // Only an `@` directly before the name makes it an annotation; a colon-qualified token
            // keeps just the part after its last colon.
            cursor = if (nameStart > 0 && src.masked[nameStart - 1] == '@') {
                // `@name`: record it and continue in front of the `@`.
                annotations.add(AnnotationUse(token.substringAfterLast(':'), args))
                nameStart - 1
            } else if (args == null && token in modifierKeywords) {
                nameStart
            } else {
                break
            }
        }
        // The walk runs right to left, so the list is reversed to restore source order.
        return annotations.reversed() to cursor
    }

    /**
     * the start of the name directly left of `src.masked[from]` plus its trimmed argument text,
     * if any. a parenthesized argument list only counts when the name is `@`-prefixed.
     */
    private fun findAnnotationBefore(src: MaskedSource, from: Int): Pair<Int, String?>? {
        val masked = src.masked
        var closeIdx = skipWhitespaceBack(masked, from - 1)
        var args: String? = null
        if (closeIdx < 0) return null
        if (masked[closeIdx] == ')') {
            val open = findMatchingParen(masked, closeIdx)
            if (open < 0) return null
            // The argument text is taken from the original source at the same offsets, because the
            // masked text would hide string contents.
            args = src.source.substring(open + 1, closeIdx).trim()
            closeIdx = skipWhitespaceBack(masked, open - 1)
        }
        if (closeIdx < 0 || !isIdentChar(masked[closeIdx])) return null
        var nameStart = closeIdx
        while (nameStart > 0 && isNameChar(masked[nameStart - 1])) nameStart--
        val annotated = nameStart > 0 && masked[nameStart - 1] == '@'
        // A parenthesized group without `@`, such as a call, is not an annotation and ends the
        // walk.
        return if (args == null || annotated) nameStart to args else null
    }

    /** the last non-whitespace index at or before `from`, or -1. */
    private fun skipWhitespaceBack(text: String, from: Int): Int {
        var pos = from
        while (pos >= 0 && text[pos].isWhitespace()) pos--
        return pos
    }

    private fun isNameChar(c: Char): Boolean = isIdentChar(c) || c == '.' || c == ':'

    /** past the name chars (dots too — dotted annotations group as one token). */
    private fun skipNameChars(src: MaskedSource, from: Int): Int {
        var pos = from
        while (pos < src.masked.length && isNameChar(src.masked[pos])) pos++
        return pos
    }

    /** the `(` matching the `)` at `close`, or -1. */
    private fun findMatchingParen(text: String, close: Int): Int {
        var depth = 0
        for (i in close downTo 0)
            when (text[i]) {
                ')' -> depth++
                '(' -> if (--depth == 0) return i
            }
        return -1
    }

    fun isIdentChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_'

    /** supertype list of a declaration header, with generic args and constructor parens stripped. */
    fun parseSupertypes(header: String): List<String> {
        var stripped = header
        while (true) {
            // Passes repeat until nothing changes, so each pass strips the innermost level;
            // `A<B<C>>` becomes `A<B >` and then `A`.
            val next = stripped.replace(Regex("""<[^<>]*>"""), " ").replace(Regex("""\([^()]*\)"""), " ")
            if (next == stripped) break
            stripped = next
        }
        // The scan starts at the first `:`, `extends` or `implements`, and every capitalized word
        // after it counts as a supertype.
        val marker = Regex("""(:|\bextends\b|\bimplements\b)""").find(stripped) ?: return emptyList()
        // Names must start with an uppercase letter, so keywords such as `where` and lowercase
        // words are skipped.
        return Regex("""\b[A-Z]\w*""").findAll(stripped.substring(marker.range.last + 1))
            .map(MatchResult::value)
            .toList()
    }

    /**
     * the body `{` of a declaration starting at `from`, or `-1`: a `;`, `}` or `=` ends it first;
     * a line break survives only ahead of a delimiter or signature keyword — see [signatureKeywords].
     * parenthesized and bracketed groups are skipped whole.
     */
    fun findBodyStart(src: MaskedSource, from: Int): Int {
        val masked = src.masked
        var pos = from
        while (pos < masked.length) {
            when (masked[pos]) {
                '{' -> return pos

                ';', '}', '=' -> return -1

                '(', '[' ->
                    pos = src.matchingCloser(pos).takeIf { it >= 0 } ?: return -1

                '\n' -> {
                    val next = src.skipSpaces(pos)
                    // A newline continues the header only when the next line starts with a
                    // delimiter or a signature keyword, so a multi-line `where` or `throws` clause
                    // still reaches its `{`.
                    if (next < masked.length && startsHeaderContinuation(masked, next)) {
                        // Set one before `next` because the pos++ below would otherwise skip the
                        // character at `next`.
                        pos = next - 1
                    } else {
                        return -1
                    }
                }
                else -> {}
            }
            pos++
        }
        return -1
    }

    private fun startsHeaderContinuation(masked: String, pos: Int): Boolean = when {
        // A leading `-` is accepted as a continuation character, for example the `->` of a Swift
        // return type.
        delimiterChars.contains(masked[pos]) -> true
        else -> masked.substring(pos).takeWhile { isIdentChar(it) } in signatureKeywords
    }
}
