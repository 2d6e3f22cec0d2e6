/*
 * Plain record of one parsed function declaration, with its line span and body offsets.
 */
package testscan

data class FunctionDecl(
    val name: String,
    val owner: String?,
    val annotations: List<AnnotationUse>,
    val hasParameters: Boolean,
    val isStatic: Boolean,
    val startLine: Int,
    val endLine: Int,
    val bodyStart: Int,
    val bodyEnd: Int,
)
