/*
 * Checks SourceParser on Kotlin and Java source. It covers which types and functions are recorded,
 * their supertypes, annotations, owners, line spans and body offsets, and the static and parameter
 * flags.
 */
package testscan

import kotlin.test.Test
import kotlin.test.assertEquals

class SourceParserTest {
    @Test
    fun `parses Kotlin types, annotations and function bodies`() {
        val parsed = SourceParser.parse("""
            package p
            class Host {
                @get:Rule @kotlin.Deprecated("x") fun annotated() {}
                fun expr() = foo()
                    .bar()
                companion object Factory {
                    fun make() {}
                }
                abstract fun noBody()
                val k = Host::class
                val y = 1
            }
            abstract class Base<T> : Parent<List<T>>(1), Iface
        """.trimIndent(), isJava = false)
        // Neither Host::class nor the companion object adds a type.
        assertEquals(listOf("Host", "Base"), parsed.types.map { it.name })
        // Type arguments and constructor arguments are stripped from supertype names.
        assertEquals(listOf("Parent", "Iface"), parsed.types[1].supertypes)
        val functions = parsed.functions.associateBy { it.name }
        // The get: use-site target is dropped, a qualified name keeps its dots, and arguments stay
        // as raw text including quotes.
        assertEquals(
            listOf(AnnotationUse("Rule", null), AnnotationUse("kotlin.Deprecated", "\"x\"")),
            functions.getValue("annotated").annotations,
        )
        // The expression body continues with .bar() on the next line, which extends endLine from 4
        // to 5.
        assertEquals(4 to 5, functions.getValue("expr").let { it.startLine to it.endLine })
        // A function in a companion object is owned by the enclosing class, not by the companion's
        // name.
        assertEquals("Host", functions.getValue("make").owner)
        val noBody = functions.getValue("noBody")
        // A function without a body spans only its own line, and its body offsets are equal.
        assertEquals(listOf(9, 9), listOf(noBody.endLine, noBody.startLine))
        assertEquals(noBody.bodyStart, noBody.bodyEnd)
    }

    @Test
    fun `takes Java void methods only with a body`() {
        val parsed = SourceParser.parse("""
            abstract class J extends Base<String> implements Runnable {
                abstract void a();
                static void b(int x) { }
                public void c() { }
            }
        """.trimIndent(), isJava = true)
        assertEquals(listOf("Base", "Runnable"), parsed.types.single().supertypes)
        // The abstract a() has no body and is left out; the static b is flagged as static and as
        // having parameters.
        assertEquals(
            listOf(Triple("b", true, true), Triple("c", false, false)),
            parsed.functions.map { Triple(it.name, it.isStatic, it.hasParameters) },
        )
    }
}
