package testscan

/** A class, object, struct, interface, or extension declaration. */
data class TypeDecl(
    val name: String,
    /** "class", "object", "interface", "struct", "enum", "actor", "protocol", "extension", … */
    val kind: String,
    /** Simple names from the supertype clause (`: A, B`, `extends X`). May include type arguments. */
    val supertypes: List<String>,
    val annotations: List<AnnotationUse>,
    val startLine: Int,
    val endLine: Int,
    /** Index of `{` and `}` in the masked buffer. */
    val bodyOpen: Int,
    val bodyClose: Int
)
