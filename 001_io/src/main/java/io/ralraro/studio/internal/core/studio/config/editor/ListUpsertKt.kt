/*
 * Replaces the one list element that matches a predicate, or appends a newly created element when
 * none matches.
 */
package io.ralraro.studio.internal.core.studio.config.editor

internal inline fun <T> List<T>.upsert(predicate: (T) -> Boolean, update: (T) -> T, create: () -> T, name: String): List<T> {
    val matchingIndices = indices.filter { predicate(this[it]) }
    // More than one match throws IllegalArgumentException; name is used only in the message text.
    require(matchingIndices.size <= 1) { "Found ${matchingIndices.size} run-options entries matching $name; only one match is allowed." }
    val index = matchingIndices.singleOrNull()
    return if (index != null) this.toMutableList().also { it[index] = update(it[index]) } else this + create()
}
