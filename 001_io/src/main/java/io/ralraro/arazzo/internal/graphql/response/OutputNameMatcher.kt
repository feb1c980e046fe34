/*
 * Scores how well a pattern entry's key path, matching path or output reference ends with the
 * request path, for ranking candidate entries. A pointer-segment suffix match scores near one
 * million, a token suffix match near one hundred thousand, and a multi-token tail name just its
 * token count, and the entry keeps its best score. invoke maps a missing score to Int.MIN_VALUE,
 * so non-matching entries rank last.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.lastSegment
import io.ralraro.core.fuzzy.StringTokenizer

internal data class OutputNameMatcher(private val requestPath: String) : (PatternEntry) -> Int {
    private val requestSegments: List<String> = TOKENIZER.tokenize(requestPath)
    private val segmentKeys = requestPath.toSegmentKeys()
    override fun invoke(value: PatternEntry): Int = computeScore(value) ?: Int.MIN_VALUE

    fun computeScore(entry: PatternEntry): Int? {
        // An empty request path matches only an entry whose key path and last output segment are
        // both empty.
        if (requestPath.isEmpty())
            return emptyPathScore(entry)
        if (requestSegments.isEmpty())
            return null

        val keyPathScore = entry.keyPath.namePartScore()
        val matchingPathScore = entry.matchingPath?.namePartScore()
        val tailSegmentScore = entry.outputReference.tailScore()
        return listOfNotNull(keyPathScore, matchingPathScore, tailSegmentScore).maxOrNull()
    }

    private fun emptyPathScore(entry: PatternEntry): Int? =
        entry.takeIf { it.keyPath.isEmpty() && it.outputReference.lastSegment().isEmpty() }?.let { 0 }

    private fun String.namePartScore(): Int? {
        val score = pathScore()
        return listOfNotNull(score, suffixScore(score)).maxOrNull()
    }

    // A token suffix match counts only for multi-token request paths or when the path itself matched
    private fun String.suffixScore(score: Int?): Int? {
        val tokens = TOKENIZER.tokenize(this)
        val suffixMatchIndex = tokens.suffixMatchIndex(requestSegments)
        // Example: tokens [order, customer, id] against request tokens [customer, id] give index
        // 1, so the score is 99,999.
        return suffixMatchIndex?.takeIf { requestSegments.size > 1 || score != null }?.let { SUFFIX_SCORE_BASE - it }
    }

    private fun String.tailScore(): Int? {
        val tokens = TOKENIZER.tokenize(lastSegment())
        // The tail's tokens must form a suffix of the request tokens, so a tail of [customer, id]
        // under request tokens [order, customer, id] scores 2.
        return tokens.size.takeIf { tokens.size > 1 && requestSegments.suffixMatchIndex(tokens) != null }
    }

    private fun String.pathScore(): Int? =
        toSegmentKeys().suffixMatchIndex(segmentKeys)?.let { index ->
            val score = EXACT_SCORE_BASE - index
            // Each extra leading segment costs one point, so two extra segments score 999,998, but
            // a single-token request always gets the full base.
            when {
                requestSegments.size == 1 -> EXACT_SCORE_BASE
                else -> score
            }
        }

    /**
     * Keys are lowercased, so key matching ignores case, and the prefixes keep a key named 0
     * distinct from index 0.
     */
    private fun String.toSegmentKeys(): List<String> =
        PointerSegment.parseSegments(this).map { segment ->
            when (segment) {
                is PointerSegment.KeySegment -> "key:${segment.key.lowercase()}"
                is PointerSegment.IndexSegment -> "index:${segment.index}"
            }
        }

    /**
     * Returns how many elements precede the matching suffix, so [a, b, c] against [b, c] gives 1;
     * an empty or non-matching suffix gives null.
     */
    private fun <T> List<T>.suffixMatchIndex(suffix: List<T>): Int? =
        suffix.takeIf { it.isNotEmpty() && size >= it.size && takeLast(it.size) == it }?.let { size - it.size }

    private companion object {
        private const val EXACT_SCORE_BASE = 1_000_000
        private const val SUFFIX_SCORE_BASE = 100_000
        private val TOKENIZER = StringTokenizer.StandardTokenizer()
    }
}
