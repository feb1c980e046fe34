// Stand-in for the missing shared library: io.ralraro.core.fuzzy (FuzzyMatcher, FuzzyMatchResult,
// LevenshteinStrategy, StringTokenizer) (written from its callers).
package io.ralraro.core.fuzzy

/** Edit distance between two strings, and how far apart a typo may be for a word of a given length. */
class LevenshteinStrategy {
    fun score(first: String, second: String): Int {
        if (first == second) return 0
        if (first.isEmpty()) return second.length
        if (second.isEmpty()) return first.length
        var previous = IntArray(second.length + 1) { it }
        var current = IntArray(second.length + 1)
        for (i in 1..first.length) {
            current[0] = i
            for (j in 1..second.length) {
                val cost = if (first[i - 1] == second[j - 1]) 0 else 1
                current[j] = minOf(current[j - 1] + 1, previous[j] + 1, previous[j - 1] + cost)
            }
            val swap = previous
            previous = current
            current = swap
        }
        return previous[second.length]
    }

    fun maxAllowedDistance(length: Int): Int = when {
        length <= 2 -> 0
        length <= 5 -> 1
        length <= 10 -> 2
        else -> 3
    }
}

/** Splits identifiers into lower-case words. */
interface StringTokenizer {
    fun tokenize(text: String): List<String>

    /** Splits on non-alphanumeric characters (`_`, `-`, `.`, `/`, spaces...), camelCase humps and letter/digit boundaries. */
    class StandardTokenizer : StringTokenizer {
        private val boundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|(?<=[A-Za-z])(?=[0-9])|(?<=[0-9])(?=[A-Za-z])")

        override fun tokenize(text: String): List<String> =
            text.split(Regex("[^A-Za-z0-9]+"))
                .flatMap { it.split(boundary) }
                .filter { it.isNotEmpty() }
                .map { it.lowercase() }
    }
}

sealed interface FuzzyMatchResult {
    data class ExactMatch(val key: String) : FuzzyMatchResult
    data class FuzzyMatch(val key: String, val distance: Int) : FuzzyMatchResult
    data object NoMatch : FuzzyMatchResult
}

/** Finds, among known keys, the one a possibly mistyped key was meant to be. */
class FuzzyMatcher private constructor(
    private val keys: List<String>,
    private val strategy: LevenshteinStrategy,
    private val tokenizer: StringTokenizer,
) {
    fun match(input: String): FuzzyMatchResult {
        if (input in keys) return FuzzyMatchResult.ExactMatch(input)
        val normalizedInput = normalize(input)
        val best = keys
            .map { key -> key to strategy.score(normalizedInput, normalize(key)) }
            .minByOrNull { it.second }
            ?: return FuzzyMatchResult.NoMatch
        return if (best.second <= strategy.maxAllowedDistance(normalizedInput.length))
            FuzzyMatchResult.FuzzyMatch(best.first, best.second)
        else FuzzyMatchResult.NoMatch
    }

    /** Case and word separators are ignored: `user_name`, `userName` and `UserName` compare equal. */
    private fun normalize(text: String): String = tokenizer.tokenize(text).joinToString("")

    companion object {
        class FuzzyBuilder {
            internal val keys = mutableListOf<String>()
            var strategy: LevenshteinStrategy = LevenshteinStrategy()
            var tokenizer: StringTokenizer = StringTokenizer.StandardTokenizer()

            fun fromKeys(keys: Collection<String>): FuzzyBuilder = also { this.keys.addAll(keys) }
        }

        fun buildFuzzyMatcher(block: FuzzyBuilder.() -> Unit): FuzzyMatcher {
            val builder = FuzzyBuilder().apply(block)
            return FuzzyMatcher(builder.keys.distinct(), builder.strategy, builder.tokenizer)
        }
    }
}
