/*
 * Chooses how Merger settles mismatched kinds: keep left, keep right, or throw.
 */
package io.ralraro.arazzo.internal.merge

enum class ConflictPolicy {
    PREFER_LEFT, PREFER_RIGHT, THROW_ON_CONFLICT
}
