/*
 * Tells a merger whether the right value overwrites or the left is retained.
 */
package io.ralraro.arazzo.internal.merge

enum class MergeStrategy {
    OVERWRITE, RETAIN
}
