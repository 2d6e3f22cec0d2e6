/*
 * Checks PlistParser on old-style property-list text: the value kinds it returns and the messages
 * it throws for bad input.
 */
package testscan

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PlistParserTest {
    @Test
    fun `reads comments, quoted strings, bare words and trailing commas`() {
        val text = "{ a = \"x\\\"y\\n\"; /* c */ b = (1, two.swift,); // end\n c = { d = e; }; }"
        // Dictionaries come back as maps, arrays as lists, and quoted or bare words as strings,
        // with escapes decoded; the trailing comma adds no element.
        assertEquals(
            mapOf("a" to "x\"y\n", "b" to listOf("1", "two.swift"), "c" to mapOf("d" to "e")),
            PlistParser.parse(text),
        )
    }

    @Test
    fun `rejects malformed input`() {
        for ((text, message) in listOf(
            "{ a = ; }" to "Unexpected ';' at 6",
            "{ a = (1" to "Unexpected end of plist",
            "(1, 2)" to "Plist root isn't a dictionary",
        )) {
            assertEquals(message, assertFailsWith<IllegalArgumentException> { PlistParser.parse(text) }.message)
        }
    }
}
