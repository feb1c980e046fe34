package io.ralraro.openapi.lookup

// Program classes missing from the parts: KeyMatcher, PatternRule, IndexEntry, PositionedKey, BitSetRegistry,
// EntryStore, PathIndex of io.ralraro.openapi.lookup (written from their callers, IndexBuilder and ValueIndex).
import java.util.BitSet

/** A path under which values are stored or looked up, with the keys it carries; a pattern rule is a fallback. */
data class PatternRule(val path: String, val keys: Collection<String>, val isPattern: Boolean)

/** A stored value with the positions of its keys; exact when it was stored under a concrete path. */
data class IndexEntry<V>(val bits: BitSet, val value: V, val isExact: Boolean)

/** A stored entry of [key] (a path) at [position] in that path's entries. */
data class PositionedKey(val key: String, val position: Int)

/**
 * The rules a path gives: the path itself, and for a concrete path also the wildcard "*", under
 * which values meant for every path are stored.
 */
open class KeyMatcher {
    open fun match(pattern: String, keys: Collection<String>): List<PatternRule> {
        val isPattern = isPattern(pattern)
        val own = PatternRule(pattern, keys, isPattern)
        return if (isPattern) listOf(own) else listOf(own, PatternRule(WILDCARD, keys, true))
    }

    protected open fun isPattern(path: String): Boolean =
        path == WILDCARD || path.split("/").any { it == WILDCARD || (it.startsWith("{") && it.endsWith("}")) || (it.startsWith("(") && it.endsWith(")")) }

    companion object {
        const val WILDCARD = "*"
    }
}

/** Gives each key a bit position, the same for every entry. */
class BitSetRegistry {
    private val positions = linkedMapOf<String, Int>()

    fun bitsFor(keys: Collection<String>): BitSet = BitSet().also { bits ->
        keys.forEach { key -> bits.set(positions.getOrPut(key) { positions.size }) }
    }

    fun positions(): Map<String, Int> = positions.toMap()
}

/** Entries by path, in the order they were added. */
class EntryStore<V> {
    private val entries = linkedMapOf<String, MutableList<IndexEntry<V>>>()

    /** Adds the entry under [path] and returns its index there. */
    fun add(path: String, entry: IndexEntry<V>): Int {
        val list = entries.getOrPut(path) { mutableListOf() }
        list.add(entry)
        return list.size - 1
    }

    fun entriesByKey(): Map<String, List<IndexEntry<V>>> = entries.mapValues { it.value.toList() }
}

/** For each key, the paths and entry indexes that carry it. */
class PathIndex {
    private val byKey = linkedMapOf<String, MutableList<PositionedKey>>()

    fun add(path: String, index: Int, keys: Collection<String>) {
        keys.forEach { key -> byKey.getOrPut(key) { mutableListOf() }.add(PositionedKey(path, index)) }
    }

    fun keysByPath(): Map<String, List<PositionedKey>> = byKey.mapValues { it.value.toList() }
}
