/*
 * Turns one Kotlin or Java file into a ParsedSource by running regular expressions over its masked
 * text, so keywords inside comments and strings never match. Types are found first and put into a
 * ParsedSource with no functions, because each function needs typeAt on that object to find its
 * owner; copy then swaps in the real function list. For each declaration match, brackets are
 * paired with matchingCloser, annotations come from DeclarationParser, and offsets become line
 * numbers through lineOf, starting at the first annotation.
 */
package testscan

object SourceParser {

    private val packageRegex = Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE)
    private val importRegex = Regex("^\\s*import\\s+(?:static\\s+)?([\\w.*]+)", RegexOption.MULTILINE)
    private val typeRegex = Regex("""\b(class|interface|object)\s+(\w+)""")
    /**
     * Allows a type-parameter list and a receiver type ending in a dot before the name, which may
     * be backticked; the match always ends at the opening parenthesis.
     */
    private val funRegex = Regex("""\bfun\s+(?:<[^>{}]*>\s*)?(?:[\w.<>?, ]+?\.)?(`[^`\n]+`|\w+)\s*\(""")
    private val voidRegex = Regex("""\bvoid\s+(\w+)\s*\(""")

    fun parse(source: String, isJava: Boolean): ParsedSource {
        val mask = MaskedSource(source, if (isJava) ProgrammingLanguage.JAVA else ProgrammingLanguage.KOTLIN)
        val masked = mask.masked
        val types = typeRegex.findAll(masked).mapNotNull { parseType(mask, it) }.toList()
        val parsed = ParsedSource(
            mask = mask,
            packageName = packageRegex.find(masked)?.groupValues?.get(1).orEmpty(),
            imports = importRegex.findAll(masked).map { it.groupValues[1] }.toList(),
            types = types,
            functions = emptyList()
        )
        // Both the Kotlin and the Java pattern run on every file, whatever isJava says, and Kotlin
        // matches come first.
        val functions = (funRegex.findAll(masked).mapNotNull { parseKotlinFun(parsed, it) } +
            voidRegex.findAll(masked).mapNotNull { parseJavaMethod(parsed, it) }).toList()
        return parsed.copy(functions = functions)
    }

    private fun parseType(mask: MaskedSource, result: MatchResult): TypeDecl? {
        val masked = mask.masked
        val keywordStart = result.range.first
        // Companion objects and `::class` references are not type declarations.
        if (result.groupValues[1] == "object" && keywordStart > 0) {
            if (masked.substring(0, keywordStart).trimEnd().endsWith("companion")) return null
        }
        // A colon right before the keyword, as in Foo::class, marks a class reference.
        if (keywordStart > 0 && masked[keywordStart - 1] == ':') return null
        val headerEnd = result.range.last + 1
        val bodyStart = DeclarationParser.findBodyStart(mask, headerEnd)
        val bodyEnd = if (bodyStart >= 0) mask.matchingCloser(bodyStart) else -1
        // Supertypes are read between the name and the body brace, or up to the line end when no
        // body is found.
        val headerTypeEnd = when {
            bodyStart >= 0 -> bodyStart
            else -> masked.indexOf('\n', headerEnd).let { if (it < 0) masked.length else it }
        }
        val (annotations, annotationStart) = DeclarationParser.parseAnnotations(mask, keywordStart)
        return TypeDecl(
            name = result.groupValues[2],
            kind = result.groupValues[1],
            supertypes = DeclarationParser.parseSupertypes(masked.substring(headerEnd, headerTypeEnd)),
            annotations = annotations,
            startLine = mask.lineOf(annotationStart),
            endLine = mask.lineOf(if (bodyEnd >= 0) bodyEnd else headerTypeEnd),
            bodyOpen = bodyStart,
            bodyClose = bodyEnd
        )
    }

    private fun parseKotlinFun(parsed: ParsedSource, result: MatchResult): FunctionDecl? {
        val mask = parsed.mask
        // The regex ends with the opening parenthesis, so the match's last index is that
        // parenthesis.
        val openParen = result.range.last
        val closeParen = mask.matchingCloser(openParen)
        if (closeParen < 0) return null
        // With no block or expression body, such as a signature ending at its line break, the body
        // collapses onto the closing parenthesis and the function ends on that line.
        val body = findBody(mask, closeParen + 1) ?: Pair(closeParen, closeParen)
        return buildFunction(
            parsed, result.range.first, result.groupValues[1].trim('`'),
            openParen, closeParen, body.first, body.second
        )
    }

    private fun parseJavaMethod(parsed: ParsedSource, result: MatchResult): FunctionDecl? {
        val mask = parsed.mask
        val openParen = result.range.last
        val closeParen = mask.matchingCloser(openParen)
        if (closeParen < 0) return null
        val bodyOpen = DeclarationParser.findBodyStart(mask, closeParen + 1)
        val bodyClose = if (bodyOpen >= 0) mask.matchingCloser(bodyOpen) else -1
        // Not a real definition.
        if (bodyClose < 0) return null
        return buildFunction(parsed, result.range.first, result.groupValues[1], openParen, closeParen, bodyOpen, bodyClose)
    }

    private fun buildFunction(
        parsed: ParsedSource,
        keywordStart: Int,
        name: String,
        openParen: Int,
        closeParen: Int,
        bodyOpen: Int,
        bodyClose: Int
    ): FunctionDecl {
        val mask = parsed.mask
        val masked = mask.masked
        val (annotations, annotationStart) = DeclarationParser.parseAnnotations(mask, keywordStart)
        // Modifiers are the masked text from annotationStart up to the keyword, so static is
        // detected only when written there.
        val modifiers = masked.substring(annotationStart, keywordStart)
        return FunctionDecl(
            name = name,
            owner = parsed.typeAt(keywordStart)?.name,
            annotations = annotations,
            hasParameters = masked.substring(openParen + 1, closeParen).isNotBlank(),
            isStatic = Regex("""\bstatic\b""").containsMatchIn(modifiers),
            startLine = mask.lineOf(annotationStart),
            endLine = mask.lineOf(bodyClose),
            bodyStart = bodyOpen,
            bodyEnd = bodyClose
        )
    }

    /** The first top-level `{ ... }` or `= expression` after a member signature. */
    private fun findBody(mask: MaskedSource, from: Int): Pair<Int, Int>? {
        val masked = mask.masked
        var i = from
        while (i < masked.length) {
            // Scans the signature at top level: a parenthesized group is jumped over whole (an
            // unmatched one is left in place), a lone = starts an expression body while == does
            // not, and ; or } ends the declaration with no body.
            when (masked[i]) {
                '{' -> {
                    val end = mask.matchingCloser(i)
                    return if (end < 0) null else Pair(i, end)
                }
                '=' -> if (masked.getOrNull(i + 1) != '=') {
                    return Pair(i, findStatementEnd(mask, mask.skipSpaces(i + 1)))
                }
                '(' -> i = maxOf(mask.matchingCloser(i), i)
                ';', '}' -> return null
                '\n' -> {
                    // A line break keeps the signature open only if the next non-blank character
                    // is {, = or :, the last for a return type on a new line; minOf keeps the
                    // index in range.
                    val next = masked[minOf(mask.skipSpaces(i), masked.length - 1)]
                    if (next !in setOf('{', '=', ':')) return null
                }
            }
            i++
        }
        return null
    }

    /** End of a single statement; a line break ends it unless the next line continues a `.` or `?.` chain. */
    private fun findStatementEnd(mask: MaskedSource, from: Int): Int {
        val masked = mask.masked
        var i = from
        while (i < masked.length) {
            when (masked[i]) {
                '(', '[', '{' -> {
                    val closing = mask.matchingCloser(i)
                    if (closing < 0) return masked.length - 1
                    i = closing
                }
                ')', ']', '}' -> return i - 1
                '\n' -> {
                    val next = mask.skipSpaces(i)
                    // For "a\n    .b()" the next non-blank character is a dot, so the statement
                    // goes on; otherwise it ends before the line break.
                    if (next >= masked.length || (masked[next] != '.' && !masked.startsWith("?.", next))) {
                        return i - 1
                    }
                }
            }
            i++
        }
        return masked.length - 1
    }
}
