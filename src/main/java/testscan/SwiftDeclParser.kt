/*
 * Extracts Swift type and function declarations by running regexes over the masked source and
 * keeping only matches whose braces balance. Parsing takes two passes: types and imports come
 * first and form a ParsedSource, then functions are matched and given their enclosing type through
 * typeAt on that result. Start lines count from the first annotation, and body offsets index the
 * masked buffer.
 */
package testscan

/** Swift parser — `class`, `struct`, `enum`, `actor`, `protocol`, `extension` and `func` declarations. */
object SwiftDeclParser {
    private val typeRegex = Regex("""\b(class|struct|enum|actor|protocol|extension)\s+([\w.]+)""")
    private val funcRegex = Regex("""\bfunc\s+(\w+)\s*(?:<[^>{}]*>)?\s*\(""")
    private val importRegex = Regex("""^\s*(?:@\w+\s+)?import\s+(?:class\s+|struct\s+)?([\w.]+)""", RegexOption.MULTILINE)

    fun parse(source: String): ParsedSource {
        val mask = MaskedSource(source, ProgrammingLanguage.SWIFT)
        val types =
            typeRegex.findAll(mask.masked).mapNotNull { result ->
                val start = result.range.first
                // Swift's `class func`, `class var` and `class let` are type-level member
                // modifiers, not type declarations, so they are skipped.
                if (result.groupValues[1] == "class" && result.groupValues[2] in setOf("func", "var", "let")) return@mapNotNull null
                // Matches with no locatable or balanced body are dropped.
                val bodyOpen = DeclarationParser.findBodyStart(mask, result.range.last + 1); if (bodyOpen < 0) return@mapNotNull null
                val bodyClose = mask.matchingCloser(bodyOpen); if (bodyClose < 0) return@mapNotNull null
                val (annotations, annotationStart) = DeclarationParser.parseAnnotations(mask, start)
                // For a dotted name such as `extension Outer.Inner`, only `Inner` is kept.
                TypeDecl(
                    name = result.groupValues[2].substringAfterLast('.'),
                    kind = result.groupValues[1],
                    supertypes = DeclarationParser.parseSupertypes(mask.masked.substring(result.range.last + 1, bodyOpen)),
                    annotations = annotations,
                    startLine = mask.lineOf(annotationStart),
                    endLine = mask.lineOf(bodyClose),
                    bodyOpen = bodyOpen,
                    bodyClose = bodyClose
                )
            }.toList()
        // Types must exist before the function pass, because typeAt needs them to resolve the
        // enclosing type.
        val parsed = ParsedSource(mask, "", importRegex.findAll(mask.masked).map { it.groupValues[1] }.toList(), types, emptyList())
        return parsed.copy(functions =
            funcRegex.findAll(mask.masked).mapNotNull { result ->
                val start = result.range.first
                // The regex ends on `(`, so this finds the closing `)`; unbalanced parameter lists
                // are dropped.
                val close = mask.matchingCloser(result.range.last); if (close < 0) return@mapNotNull null
                val bodyOpen = DeclarationParser.findBodyStart(mask, close + 1)
                // Functions without a body, such as protocol requirements, are dropped.
                val bodyClose = if (bodyOpen >= 0) mask.matchingCloser(bodyOpen) else -1; if (bodyClose < 0) return@mapNotNull null
                val (annotations, annotationStart) = DeclarationParser.parseAnnotations(mask, start)
                // Static detection reads only the text between the annotation start and `func`;
                // for example, `class func make()` gives true.
                val prefix = mask.masked.substring(annotationStart, start)
                FunctionDecl(result.groupValues[1], parsed.typeAt(start)?.name, annotations,
                    mask.masked.substring(result.range.last + 1, close).isNotBlank(),
                    Regex("""\b(static|class)\b""").containsMatchIn(prefix),
                    mask.lineOf(annotationStart), mask.lineOf(bodyClose), bodyOpen, bodyClose)
            }.toList())
    }
}
