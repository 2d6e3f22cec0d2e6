/*
 * Checks SwiftDeclParser on a protocol and an XCTestCase subclass: the types and supertypes it
 * finds, and which functions it keeps with their static and parameter flags.
 */
package testscan

import kotlin.test.Test
import kotlin.test.assertEquals

class SwiftDeclParserTest {
    @Test
    fun `parses types and functions, dropping class members and requirements`() {
        val parsed = SwiftDeclParser.parse("""
            protocol P {
                func req()
            }
            class C: XCTestCase, P {
                class func make() -> C { C() }
                class var shared: Int { 1 }
                static func s() {}
                func req() {}
                func testA(x: Int) {}
            }
        """.trimIndent())
        assertEquals(listOf("P", "C"), parsed.types.map { it.name })
        assertEquals(listOf("XCTestCase", "P"), parsed.types[1].supertypes)
        // The class var is dropped, and class func is flagged static just like static func.
        assertEquals(
            listOf("make static", "s static", "req", "testA params"),
            parsed.functions.map {
                it.name + (if (it.isStatic) " static" else "") + (if (it.hasParameters) " params" else "")
            },
        )
        // All kept functions belong to C, so the protocol requirement req() was not recorded for
        // P.
        assertEquals(setOf("C"), parsed.functions.map { it.owner }.toSet())
    }
}
