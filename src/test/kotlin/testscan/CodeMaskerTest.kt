/*
 * Checks MaskedSource: masking blanks comment, string and char-literal text with spaces at the
 * same indices, so offsets and line numbers stay valid. The line and matching-closer lookups then
 * work on that masked text.
 */
package testscan

import kotlin.test.Test
import kotlin.test.assertEquals

class CodeMaskerTest {
    private fun mask(source: String, dialect: ProgrammingLanguage) = MaskedSource(source, dialect).masked

    @Test
    fun `blanks comments, strings and char literals at their indices and keeps holes`() {
        // Quotes and the ${x} hole survive and only literal text and the comment turn to spaces,
        // so the masked line keeps its length.
        assertEquals(
            "val s = \" \${x} \"     \nval c = ' '",
            mask("val s = \"a\${x}b\" // c\nval c = 'q'", ProgrammingLanguage.KOTLIN),
        )
        // In Swift a lone apostrophe opens no char literal, so x' y stays unmasked, and the \(x)
        // hole is kept like Kotlin's.
        assertEquals("let s = \" \\(x) \"; x' y", mask("let s = \"a\\(x)b\"; x' y", ProgrammingLanguage.SWIFT))
    }

    @Test
    fun `block comments nest in Kotlin but not in Java`() {
        val source = "/* a /* b */ c */ d"
        assertEquals("                  d", mask(source, ProgrammingLanguage.KOTLIN))
        assertEquals("             c */ d", mask(source, ProgrammingLanguage.JAVA))
    }

    @Test
    fun `finds lines and matching closers`() {
        val source = MaskedSource("f(a(b))\n{ \")\" }\nx", ProgrammingLanguage.KOTLIN)
        assertEquals(listOf(1, 1, 2, 3), listOf(0, 7, 8, 16).map(source::lineOf))
        assertEquals(6, source.matchingCloser(1))
        // The ) at index 11 sits inside a string and is masked, so the brace at 8 matches the one
        // at 14.
        assertEquals(14, source.matchingCloser(8))
        // The result is -1 both for an index that holds no opener (the f at 0) and for an opener
        // that is never closed.
        assertEquals(-1, source.matchingCloser(0))
        assertEquals(-1, MaskedSource("(()", ProgrammingLanguage.KOTLIN).matchingCloser(0))
    }
}
