/*
 * Checks TestReferenceIndex: supertypeClosure walks a class's supertypes, and collectSources
 * gathers the declarations a test depends on, in order, up to a limit.
 */
package testscan

import kotlin.test.Test
import kotlin.test.assertEquals

class TestReferenceIndexTest {
    @Test
    fun `supertype closure goes past a cycle but not through extensions`() {
        // A, B and C form a supertype cycle, and the closure lists each once and stops. The
        // extension on B adds D, which the closure must not follow.
        val file = SourceFile("A.swift", SwiftDeclParser.parse("class A: B {}\nclass B: C {}\nclass C: A {}\nextension B: D {}\nclass D {}"))
        assertEquals(listOf("B", "C"), TestReferenceIndex(listOf(file)).supertypeClosure("A").map { it.second.name })
    }

    @Test
    fun `collects the sources a test uses`() {
        val file = SourceFile("T.kt", SourceParser.parse("""
            class Outer {
                class Inner
            }
            class T {
                @Before fun setUp() {}
                fun helper() {}
                @Test fun t() { Outer(); Outer.Inner(); helper() }
            }
        """.trimIndent(), isJava = false))
        val index = TestReferenceIndex(listOf(file))
        val test = file.source.functions.first { it.name == "t" }
        val isTest: (FunctionDecl) -> Boolean = { f -> f.annotations.any { it.name == "Test" } }
        // Setup methods come first, then used types and helpers in the order the body uses them.
        // Outer.Inner adds no separate entry, and the test t itself is not included.
        assertEquals(
            listOf("setUp", "Outer", "helper"),
            index.collectSources(file, test, isTest, setupAnnotations = setOf("Before")).map { it.name },
        )
        // maxResults caps the list and keeps its earliest entries.
        assertEquals(listOf("setUp"), index.collectSources(file, test, isTest, setupAnnotations = setOf("Before"), maxResults = 1).map { it.name })
    }
}
