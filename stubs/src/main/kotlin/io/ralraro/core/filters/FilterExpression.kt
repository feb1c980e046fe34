// Stand-in for the missing shared library: io.ralraro.core.filters filter expressions (written from the
// callers' option help: METHOD, PATH, STATUS, HEADERS, QUERY-PARAM, EXAMPLE-NAME with =, !=, &&, ||, !, ()).
package io.ralraro.core.filters

/** What a filter expression can test about a scenario. */
data class ScenarioMetadata(
    val method: String = "",
    val path: String = "",
    val statusCode: Int = 0,
    val header: Set<String> = emptySet(),
    val query: Set<String> = emptySet(),
    val exampleName: String = "",
)

/**
 * A parsed filter expression, e.g. `METHOD='GET,POST' && !(PATH='/internal') || STATUS='2xx'`.
 * Values may list several alternatives separated by commas; PATH values may use `*`; STATUS values
 * may use `x` as a digit wildcard (`2xx`).
 */
sealed interface FilterExpression {
    fun isSatisfiedBy(metadata: ScenarioMetadata): Boolean

    data object Always : FilterExpression {
        override fun isSatisfiedBy(metadata: ScenarioMetadata) = true
    }

    data class And(val left: FilterExpression, val right: FilterExpression) : FilterExpression {
        override fun isSatisfiedBy(metadata: ScenarioMetadata) = left.isSatisfiedBy(metadata) && right.isSatisfiedBy(metadata)
    }

    data class Or(val left: FilterExpression, val right: FilterExpression) : FilterExpression {
        override fun isSatisfiedBy(metadata: ScenarioMetadata) = left.isSatisfiedBy(metadata) || right.isSatisfiedBy(metadata)
    }

    data class Not(val expression: FilterExpression) : FilterExpression {
        override fun isSatisfiedBy(metadata: ScenarioMetadata) = !expression.isSatisfiedBy(metadata)
    }

    data class Comparison(val key: String, val negated: Boolean, val values: List<String>) : FilterExpression {
        override fun isSatisfiedBy(metadata: ScenarioMetadata): Boolean {
            val anyMatches = values.any { matches(metadata, it) }
            return if (negated) !anyMatches else anyMatches
        }

        private fun matches(metadata: ScenarioMetadata, expected: String): Boolean = when (key) {
            "METHOD" -> metadata.method.equals(expected, ignoreCase = true)
            "PATH" -> pathMatches(expected, metadata.path)
            "STATUS" -> statusMatches(expected, metadata.statusCode)
            "HEADERS", "HEADER" -> metadata.header.any { it.removeSuffix("?").equals(expected, ignoreCase = true) }
            "QUERY-PARAM", "QUERY" -> metadata.query.any { it.removeSuffix("?") == expected }
            "EXAMPLE-NAME", "EXAMPLE_NAME" -> metadata.exampleName == expected
            else -> throw IllegalArgumentException("Unknown filter key '$key'; use METHOD, PATH, STATUS, HEADERS, QUERY-PARAM or EXAMPLE-NAME")
        }

        private fun normalizePath(path: String): String =
            path.trim().trimEnd('/').replace(Regex("""\{([^}]+)}"""), "($1)").replace(Regex("""\(([^:)]+):[^)]*\)"""), "($1)").ifEmpty { "/" }

        private fun pathMatches(expected: String, actual: String): Boolean {
            val e = normalizePath(expected)
            val a = normalizePath(actual)
            if ('*' !in e) return e == a
            val regex = e.split("*").joinToString(".*") { Regex.escape(it) }
            return Regex(regex).matches(a)
        }

        private fun statusMatches(expected: String, actual: Int): Boolean {
            val e = expected.trim().lowercase()
            val a = actual.toString()
            return e.length == a.length && e.zip(a).all { (x, y) -> x == 'x' || x == y }
        }
    }

    companion object {
        fun parse(expression: String?): FilterExpression =
            if (expression.isNullOrBlank()) Always else Parser(expression).parseAll()
    }

    private class Parser(private val text: String) {
        private var pos = 0

        fun parseAll(): FilterExpression {
            val expression = parseOr()
            skipSpaces()
            if (pos < text.length) fail("Unexpected '${text.substring(pos)}'")
            return expression
        }

        private fun fail(message: String): Nothing = throw IllegalArgumentException("Invalid filter expression \"$text\": $message")

        private fun skipSpaces() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        private fun consume(token: String): Boolean {
            skipSpaces()
            if (text.startsWith(token, pos)) {
                pos += token.length
                return true
            }
            return false
        }

        private fun parseOr(): FilterExpression {
            var left = parseAnd()
            while (consume("||")) left = Or(left, parseAnd())
            return left
        }

        private fun parseAnd(): FilterExpression {
            var left = parseUnary()
            while (consume("&&")) left = And(left, parseUnary())
            return left
        }

        private fun parseUnary(): FilterExpression {
            skipSpaces()
            if (text.startsWith("!=", pos)) fail("'!=' without a key")
            if (consume("!")) return Not(parseUnary())
            if (consume("(")) {
                val inner = parseOr()
                if (!consume(")")) fail("Missing ')'")
                return inner
            }
            return parseComparison()
        }

        private fun parseComparison(): FilterExpression {
            skipSpaces()
            val start = pos
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '-' || text[pos] == '_')) pos++
            val key = text.substring(start, pos).uppercase()
            if (key.isEmpty()) fail("Expected a key at position $start")
            val negated = when {
                consume("!=") -> true
                consume("=") -> false
                else -> fail("Expected '=' or '!=' after $key")
            }
            skipSpaces()
            val value = if (pos < text.length && (text[pos] == '\'' || text[pos] == '"')) {
                val quote = text[pos]
                val end = text.indexOf(quote, pos + 1)
                if (end < 0) fail("Unclosed quote")
                text.substring(pos + 1, end).also { pos = end + 1 }
            } else {
                val valueStart = pos
                while (pos < text.length && !text[pos].isWhitespace() && text[pos] != ')' && !text.startsWith("&&", pos) && !text.startsWith("||", pos)) pos++
                text.substring(valueStart, pos)
            }
            return Comparison(key, negated, value.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }
}
