/*
 * Collects values into a ValueIndex. addForPattern expands a pattern against the given keys
 * through KeyMatcher and adds one entry per resulting rule. Each entry holds a bitset for the
 * rule's keys, taken from the shared registry, together with the value and an exact-match flag.
 * The entry is stored under the rule's path, and the position it gets there is indexed for each of
 * its keys. build hands the three stores to a new ValueIndex, and create runs a configuration
 * block before building.
 */
package io.ralraro.openapi.lookup

class IndexBuilder<V>(
    private val keyMatcher: KeyMatcher = KeyMatcher()
) {
    private val bitSetRegistry = BitSetRegistry()

    private val entryStore = EntryStore<V>()

    private val pathIndex = PathIndex()

    fun addForPattern(pattern: String, keys: Collection<String>, value: V): IndexBuilder<V> {
        return keyMatcher.match(pattern, keys).fold(this) { builder, rule ->
            builder.add(rule, value)
        }
    }

    fun build(): ValueIndex<V> {
        return ValueIndex(
            entriesByKey = entryStore.entriesByKey(),
            keysByPath = pathIndex.keysByPath(),
            positions = bitSetRegistry.positions(),
            keyMatcher
        )
    }

    private fun add(rule: PatternRule, value: V): IndexBuilder<V> {
        val bits = bitSetRegistry.bitsFor(rule.keys)
        // The flag is true for exact rules and false for rules produced from a pattern.
        val entry = IndexEntry(bits, value, rule.isPattern.not())
        // The position returned here must be the one indexed for the keys, because ValueIndex uses
        // it to pick entries out of the stored list.
        val index = entryStore.add(rule.path, entry)
        pathIndex.add(rule.path, index, rule.keys)
        return this
    }

    companion object {
        fun <V> create(
            keyMatcher: KeyMatcher,
            block: IndexBuilder<V>.() -> Unit
        ): ValueIndex<V> {
            return IndexBuilder<V>(keyMatcher).apply(block).build()
        }
    }
}
