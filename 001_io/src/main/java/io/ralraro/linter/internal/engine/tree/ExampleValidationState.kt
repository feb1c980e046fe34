/*
 * Wraps a mutable set of integer pairs, and data-class copies share that same set.
 */
package io.ralraro.linter.internal.engine.tree

internal data class ExampleValidationState(
    val seen: MutableSet<Pair<Int, Int>> = mutableSetOf(),
)
