/*
 * Chooses which side wins a merge: OVERWRITE keeps the right value, RETAIN keeps the left.
 */
package io.ralraro.arazzo.internal.merge

enum class MergeMode {
    OVERWRITE,
    RETAIN
}
