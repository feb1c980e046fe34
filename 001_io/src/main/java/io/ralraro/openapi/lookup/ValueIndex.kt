/*
 * Answers lookups against entries built by IndexBuilder. lookup expands the key through KeyMatcher
 * and tries exact rules before pattern rules, returning the first non-null result. For each rule
 * it takes the entries stored under the rule's path. It keeps only the positions that every known
 * requested key lists for that path, then ranks them by how many requested keys their bitsets
 * share. Null comes back only when no rule's path has any entries.
 */
package io.ralraro.openapi.lookup

import java.util.BitSet

class ValueIndex<V>(
    private val entriesByKey: Map<String, List<IndexEntry<V>>>,
    private val keysByPath: Map<String, List<PositionedKey>>,
    private val positions: Map<String, Int>,
    private val keyMatcher: KeyMatcher
) {
    fun lookup(key: String, keys: Collection<String>): List<V>? {
        // Any path with stored entries ends the search, because collectValues never returns null.
        return keyMatcher.match(key, keys).sortedWith(ExactFirstComparator()).firstNotNullOfOrNull { (pattern, patternKeys) ->
            lookupValues(pattern, patternKeys)
        }
    }

    private fun lookupValues(key: String, keys: Collection<String>): List<V>? {
        val entries = entriesFor(key) ?: return null
        val keySet = keys.toBitSet()
        return entries.collectValues(entries.intersectCandidates(key, keys), keySet)
    }

    private fun entriesFor(key: String): List<IndexEntry<V>>? {
        return entriesByKey[key]
    }

    private fun Collection<String>.toBitSet(): BitSet {
        return BitSet().also { bits ->
            mapNotNull(positions::get).forEach(bits::set)
        }
    }

    // Positions allowed by every known key; all positions when no key narrows them down.
    private fun List<IndexEntry<V>>.intersectCandidates(key: String, keys: Collection<String>): BitSet {
        // Example: with three entries, key a allowing positions {0,2} and key b allowing {2}
        // leaves {2}.
        return keys.mapNotNull { pathBits(it, key, size) }
            .takeIf(List<BitSet>::isNotEmpty)
            ?.reduce { acc, bitSet -> acc.apply { and(bitSet) } }
            ?: BitSet(size).apply { set(0, size) }
    }

    private fun pathBits(key: String, path: String, size: Int): BitSet? {
        val entries = keysByPath[key] ?: return null
        return BitSet(size).apply {
            // A key indexed only under other paths yields an empty bitset here, which empties the
            // whole intersection.
            entries.filter { it.key == path }.forEach { set(it.position) }
        }
    }

    // Candidate values ordered by how many of the requested keys they share, most first;
    // every value in stored order when no candidate is left.
    private fun List<IndexEntry<V>>.collectValues(candidates: BitSet, overlap: BitSet): List<V> {
        val firstPosition = candidates.nextSetBit(0)
        // When no candidate is left, every value is returned in stored order.
        if (firstPosition == -1) return map(IndexEntry<V>::value)
        return generateSequence(firstPosition) { candidates.nextBitAfter(it) }
            .map { this[it] to this[it].bits.countOverlap(overlap) }
            .toList()
            .sortedWith(PositionComparator())
            .map { it.first.value }
    }

    private fun BitSet.countOverlap(other: BitSet): Int {
        // The clone keeps the entry's own bitset unchanged.
        return (clone() as BitSet).apply { and(other) }.cardinality()
    }

    private fun BitSet.nextBitAfter(index: Int): Int? {
        return nextSetBit(index + 1).takeIf { it >= 0 }
    }

    private class ExactFirstComparator : Comparator<PatternRule> {
        override fun compare(a: PatternRule, b: PatternRule): Int {
            return a.isPattern.compareTo(b.isPattern)
        }
    }

    private class PositionComparator<T> : Comparator<Pair<T, Int>> {
        override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int {
            // Comparing b to a puts higher overlap counts first.
            return b.second.compareTo(a.second)
        }
    }

    companion object {
        fun <V> createBuilder(): IndexBuilder<V> {
            return IndexBuilder()
        }
    }
}
