/*
 * Parses old-style ASCII plist text into nested maps, lists and strings with one recursive-descent
 * cursor. parse calls parseValue once, which dispatches on the next character to the dictionary,
 * array, quoted-string or bare-word reader. Nested values recurse back through parseValue. All
 * readers advance the shared pos index, and whitespace and comments between tokens are skipped.
 * Dictionaries keep key order, and every scalar stays a String.
 */
package testscan

/** Minimal OpenStep-plist (old-style ASCII) reader. */
class PlistParser private constructor(private val text: String) {
	private var pos = 0

	private fun parseValue(): Any? {
		skipWhitespace()
		return when (text.getOrNull(pos)) {
			'{' -> parseObject()
			'(' -> parseArray()
			'"' -> parseString()
			null -> throw IllegalArgumentException("Unexpected end of plist")
			else -> parseBareWord()
		}
	}

	private fun parseObject(): Map<String, Any?> {
		pos++
		val map = LinkedHashMap<String, Any?>()
		while (true) {
			skipWhitespace()
			if (peek() == '}') {
				pos++
				return map
			}
			val key = if (peek() == '"') parseString() else parseBareWord()
			skipWhitespace()
			expect('=')
			map[key] = parseValue()
			skipWhitespace()
			// The ';' is optional, so a missing one just continues with the next key.
			if (peek() == ';') pos++
		}
	}

	private fun parseArray(): List<Any?> {
		pos++
		val list = ArrayList<Any?>()
		while (true) {
			skipWhitespace()
			if (peek() == ')') {
				pos++
				return list
			}
			list.add(parseValue())
			skipWhitespace()
			// Commas are optional too, and a trailing one such as "(a, b,)" still ends cleanly at
			// ')'.
			if (peek() == ',') pos++
		}
	}

	private fun parseString(): String {
		pos++
		val builder = StringBuilder()
		while (pos < text.length && text[pos] != '"') {
			// A backslash as the last character is kept literally; escapes other than n and t
			// yield the character itself, so \" gives a quote.
			if (text[pos] == '\\' && pos + 1 < text.length) {
				pos++
				val c = text[pos]
				builder.append(
					when (c) {
						'n' -> '\n'
						't' -> '\t'
						else -> c
					}
				)
			} else {
				builder.append(text[pos])
			}
			pos++
		}
		// Steps over the closing quote; an unterminated string leaves pos one past the end.
		pos++
		return builder.toString()
	}

	/** Unquoted words like `YES`, `NO`, numbers and UUIDs; kept as Strings. */
	private fun parseBareWord(): String {
		val start = pos
		while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] in "_$/:.-+")) pos++
		if (start == pos) throw IllegalArgumentException("Unexpected '${text.getOrNull(pos)}' at $pos")
		return text.substring(start, pos)
	}

	private fun skipWhitespace() {
		while (true) {
			val next = skipIgnorable(pos)
			if (next == pos) return
			pos = next
		}
	}

	private fun skipIgnorable(i: Int): Int = when {
		i >= text.length -> i
		text[i].isWhitespace() -> i + 1
		text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it >= 0) it + 2 else text.length }
		// The comment stops before the newline, which the next round takes as whitespace.
		text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it >= 0) it else text.length }
		else -> i
	}

	private fun peek(): Char = text.getOrNull(pos) ?: throw IllegalArgumentException("Unexpected end of plist")

	private fun expect(c: Char) {
		if (peek() != c) throw IllegalArgumentException("Expected '$c' at $pos")
		pos++
	}

	companion object {
		fun parse(text: String): Map<String, Any?> {
			val root = PlistParser(text).parseValue()
			@Suppress("UNCHECKED_CAST")
			return root as? Map<String, Any?> ?: throw IllegalArgumentException("Plist root isn't a dictionary")
		}
	}
}
