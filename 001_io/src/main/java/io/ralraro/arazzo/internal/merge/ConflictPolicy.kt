/*
 * Selects what Merger.resolve returns when two unequal values meet: left, right, or an exception.
 */
package io.ralraro.arazzo.internal.merge

enum class ConflictPolicy {
    PREFER_LEFT,
    PREFER_RIGHT,
    THROW_ON_CONFLICT
}
