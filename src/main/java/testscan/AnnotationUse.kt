/*
 * Holds an annotation's name and raw argument text; simpleName keeps only the part after the last
 * dot.
 */
package testscan

data class AnnotationUse(val name: String, val args: String?) {
    val simpleName: String get() = name.substringAfterLast('.')
}
