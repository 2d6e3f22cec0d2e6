package testscan

/** A whole source file, parsed once. */
data class ParsedSource(
    val mask: MaskedSource,
    val packageName: String,
    val imports: List<String>,
    val types: List<TypeDecl>,
    val functions: List<FunctionDecl>
) {
    /** The innermost class/interface/object enclosing [i], or null at file scope. */
    fun typeAt(i: Int): TypeDecl? = types
        .filter { i > it.bodyOpen && i < it.bodyClose }
        .minByOrNull { it.bodyClose - it.bodyOpen }

    /** Capitalized identifiers in [start]..[end]. */
    fun identifiersIn(start: Int, end: Int): Set<String> =
        identifierRegex.findAll(mask.masked.substring(start, minOf(end + 1, mask.masked.length)))
            .map { it.value }
            .toSet()

    /** Names used as calls or constructor invocations in [start]..[end]. */
    fun callNamesIn(start: Int, end: Int): Set<String> =
        callRegex.findAll(mask.masked.substring(start, minOf(end + 1, mask.masked.length)))
            .map { it.groupValues[1] }
            .toSet()

    companion object {
        // Names starting with a capital are taken as type names, a convention and not a check.
        private val identifierRegex = Regex("""\b[A-Z]\w*""")
        private val callRegex = Regex("""\b([A-Za-z_]\w*)\s*\(""")
    }
}
