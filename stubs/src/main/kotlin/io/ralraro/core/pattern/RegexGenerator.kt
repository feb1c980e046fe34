// Part of the stand-in for the missing shared library (io.ralraro.core.pattern): makes strings that
// match a regular expression, for StringPattern generation. Handles literals, escapes (\d \w \s),
// classes [a-z], groups, alternation and the quantifiers ? * + {n} {n,m}.
package io.ralraro.core.pattern

import kotlin.random.Random

internal class RegexGenerator(private val regex: String, private val random: Random = Random.Default) {
    private var pos = 0

    fun generate(): String {
        pos = 0
        val source = regex.removePrefix("^").removeSuffix("$")
        return StringBuilder().also { alternation(source, it) }.toString()
    }

    private fun alternation(src: String, out: StringBuilder) {
        var depth = 0
        val start = pos
        // top-level alternatives of this group; one is picked at random
        val choices = mutableListOf<Int>()
        var i = pos
        var inClass = false
        while (i < src.length) {
            val c = src[i]
            when {
                c == '\\' -> i++
                inClass -> if (c == ']') inClass = false
                c == '[' -> inClass = true
                c == '(' -> depth++
                c == ')' -> if (depth == 0) break else depth--
                c == '|' && depth == 0 -> choices.add(i)
            }
            i++
        }
        val end = i
        val bounds = (listOf(start - 1) + choices + listOf(end)).zipWithNext()
        val (from, to) = bounds[random.nextInt(bounds.size)]
        pos = from + 1
        sequence(src.substring(0, to), out)
        pos = end
    }

    private fun sequence(src: String, out: StringBuilder) {
        while (pos < src.length) {
            val generator: () -> String = atom(src) ?: return
            val (min, max) = quantifier(src)
            val count = if (min == max) min else min + random.nextInt(max - min + 1)
            repeat(count) { out.append(generator()) }
        }
    }

    private fun atom(src: String): (() -> String)? {
        val c = src[pos]
        return when (c) {
            '(' -> {
                pos++
                if (src.startsWith("?:", pos)) pos += 2
                val groupText = StringBuilder()
                alternation(src, groupText)
                pos++ // ')'
                val text = groupText.toString()
                ({ text })
            }
            '[' -> {
                val chars = charClass(src)
                ({ chars[random.nextInt(chars.size)].toString() })
            }
            '\\' -> {
                pos++
                val e = src[pos++]
                val chars = escapeChars(e)
                ({ chars[random.nextInt(chars.size)].toString() })
            }
            '.' -> { pos++; ({ ALNUM[random.nextInt(ALNUM.size)].toString() }) }
            '^', '$' -> { pos++; ({ "" }) }
            else -> { pos++; ({ c.toString() }) }
        }
    }

    private fun quantifier(src: String): Pair<Int, Int> {
        if (pos >= src.length) return 1 to 1
        val q = when (src[pos]) {
            '?' -> { pos++; 0 to 1 }
            '*' -> { pos++; 0 to 4 }
            '+' -> { pos++; 1 to 5 }
            '{' -> {
                val close = src.indexOf('}', pos)
                val body = src.substring(pos + 1, close)
                pos = close + 1
                val parts = body.split(",")
                val min = parts[0].trim().toInt()
                val max = if (parts.size == 1) min else parts[1].trim().ifEmpty { (min + 4).toString() }.toInt()
                min to max
            }
            else -> 1 to 1
        }
        if (pos < src.length && (src[pos] == '?' || src[pos] == '+')) pos++
        return q
    }

    private fun charClass(src: String): List<Char> {
        pos++ // [
        val negate = src.getOrNull(pos) == '^'
        if (negate) pos++
        val chars = mutableListOf<Char>()
        var first = true
        while (pos < src.length && (src[pos] != ']' || first)) {
            first = false
            var c = src[pos++]
            if (c == '\\') {
                val e = src[pos++]
                val escaped = escapeChars(e)
                if (escaped.size > 1) { chars += escaped; continue }
                c = escaped.single()
            }
            if (pos + 1 < src.length && src[pos] == '-' && src[pos + 1] != ']') {
                pos++
                var endChar = src[pos++]
                if (endChar == '\\') endChar = escapeChars(src[pos++]).first()
                chars += (c..endChar).toList()
            } else chars += c
        }
        pos++ // ]
        return if (negate) ALNUM.filter { it !in chars }.ifEmpty { listOf('_') } else chars.ifEmpty { listOf('a') }
    }

    private fun escapeChars(e: Char): List<Char> = when (e) {
        'd' -> ('0'..'9').toList()
        'w' -> ALNUM + '_'
        's' -> listOf(' ')
        'D' -> ('a'..'z').toList()
        'W' -> listOf('-', '.', ' ')
        'S' -> ALNUM
        'n' -> listOf('\n')
        't' -> listOf('\t')
        else -> listOf(e)
    }

    companion object {
        private val ALNUM: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

        /** A string matching the regex of the given length limits, or null when none was found. */
        fun generate(regex: String, minLength: Int? = null, maxLength: Int? = null): String? {
            val compiled = try { Regex(regex) } catch (e: Exception) { return null }
            repeat(50) {
                val candidate = try { RegexGenerator(regex).generate() } catch (e: Exception) { return@repeat }
                if (compiled.matches(candidate) &&
                    (minLength == null || candidate.length >= minLength) &&
                    (maxLength == null || candidate.length <= maxLength)) return candidate
            }
            return null
        }
    }
}
