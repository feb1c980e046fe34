/*
 * Gives each source key a unique name, compared in lowercase and kept clear of the reserved keys.
 * resolve groups keys by lowercased name. A key alone in its group keeps its name if that name is
 * free, and the other keys are renamed from the words of the key itself. Renaming uses the fewest
 * trailing words that tell the group apart, adds words when a candidate is taken, and then falls
 * back to a numbered suffix.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.lastSegmentOrFirstElement

class KeyNameResolver(
    private val sourceNames: Map<String, String>,
    private val keys: Set<String> = emptySet(),
) {
    /**
     * Lowercased names already taken, seeded from keys and extended by record.
     */
    private val usedNames = mutableSetOf<String>()
    private val resolvedNames = mutableMapOf<String, String>()

    fun resolve(): Map<String, String> {
        usedNames.clear()
        resolvedNames.clear()
        usedNames += keys.map { it.normalize() }
        val groups = mutableMapOf<String, MutableList<String>>()
        sourceNames.forEach { key, name -> groups.getOrPut(name.normalize()) { mutableListOf() }.add(key) }
        assignUnambiguous(groups)
        assignAmbiguous(groups)
        // Every key is recorded by one of the two passes, so getValue finds each one.
        return sourceNames.keys.associateWith { resolvedNames.getValue(it) }
    }

    private fun assignUnambiguous(groups: Map<String, List<String>>) {
        groups.forEach { (_, keys) ->
            val key = keys.singleOrNull() ?: return@forEach
            val name = sourceNames.getValue(key)
            if (name.normalize() !in usedNames) record(key, name)
        }
    }

    private fun assignAmbiguous(groups: Map<String, List<String>>) {
        // Sorting by normalized name fixes the order of renaming. A lone key reaches here only if
        // its name was reserved.
        groups.toSortedMap().forEach { (_, keys) ->
            if (keys.size > 1 || keys.single() !in resolvedNames) resolveGroup(keys)
        }
    }

    private fun resolveGroup(group: List<String>) {
        val parts = group.associateWith { splitWords(it) }
        // For example, word lists [data, user, id] and [data, order, id] give base 2, which yields
        // userId and orderId.
        val base = parts.map { it.value }.findMinimalDepth()
        val baseResolved = group.associateWith { key -> parts.getValue(key).takeLast(base).toIdentifier() }
        // Base names stay with their owners, so a candidate equal to another key's base name is
        // refused.
        val disambiguators = baseResolved.values.map { it.normalize() }.toSet()
        group.sorted().forEach { key ->
            val segments = parts.getValue(key)
            val baseName = baseResolved.getValue(key)
            // A key with fewer words than base gets an empty range and goes straight to the
            // suffix.
            val resolved =
                (base..segments.size).firstNotNullOfOrNull { depth ->
                    segments.joinToString(depth).takeIf { candidate -> candidate.normalize().let { normalized -> normalized !in usedNames && (normalized !in disambiguators || normalized == baseName.normalize()) } }
                } ?: segments.toIdentifier().makeUnique(disambiguators)
            record(key, resolved)
        }
    }

    // Smallest number of trailing words that makes every name in the group distinct.
    private fun List<List<String>>.findMinimalDepth(): Int {
        val maxDepth = maxOf { it.size }
        // Depth starts at 2, so when the longest list has one word the range is empty and 1 is
        // returned.
        return (2..maxDepth).firstOrNull { depth -> map { it.takeLast(depth).toIdentifier() }.map { it.normalize() }.distinct().size == size } ?: maxDepth
    }

    private fun splitWords(name: String): List<String> {
        val parts =
            PointerSegment.parseSegments(name).flatMap { segment ->
                when (segment) {
                    is PointerSegment.KeySegment -> segment.key.splitOnNonAlphanumeric()
                    is PointerSegment.IndexSegment -> listOf(segment.elementName())
                }
            }
        return parts.ifEmpty { listOf(name.lastSegmentOrFirstElement()) }
    }

    /**
     * "user-name" gives [user, name], and a key made only of separators gives [output].
     */
    private fun String.splitOnNonAlphanumeric(): List<String> = split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }.ifEmpty { listOf("output") }

    private fun PointerSegment.IndexSegment.elementName(): String = if (index == 0) "firstElement" else "element${index + 1}"

    private fun List<String>.joinToString(depth: Int): String = takeLast(depth).toIdentifier()

    private fun List<String>.toIdentifier(): String {
        val value = joinToString("") { it.capitalize() }.replaceFirstChar { it.lowercase() }
        val start = value.firstOrNull()
        // Words [2, x] join to 2X, which starts with a digit, so output2X is returned.
        return if (start?.isDigit() == true) "output$value" else value
    }

    private fun String.capitalize(): String = replaceFirstChar { it.uppercase() }

    private fun String.makeUnique(disambiguators: Set<String>): String {
        var suffix = 1
        while (true) {
            val candidate = "${this}_$suffix"
            if (candidate.normalize() !in usedNames && candidate.normalize() !in disambiguators) {
                return candidate
            }
            suffix++
        }
    }

    private fun record(
        key: String,
        name: String,
    ) {
        resolvedNames[key] = name
        usedNames += name.normalize()
    }

    private fun String.normalize(): String = lowercase()
}
