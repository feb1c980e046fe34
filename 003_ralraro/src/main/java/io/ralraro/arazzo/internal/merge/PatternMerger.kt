/*
 * Merges patterns through the Merger dispatch. By default it uses PatternMatcher, throws on a kind
 * mismatch and lets the right side win. Objects are combined key by key, recursing through merge
 * for keys present on both sides, while scalars and lists are taken whole from one side according
 * to overwriteMode.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

class PatternMerger(
    override val kindMatcher: KindMatcher<Pattern, ScalarType, JSONObjectPattern, ListPattern> = PatternMatcher,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val overwriteMode: OverwriteMode = OverwriteMode.OVERWRITE
): Merger<Pattern, ScalarType, JSONObjectPattern, ListPattern> {
    override fun mergeScalar(left: ScalarType, right: ScalarType): ScalarType = when (overwriteMode) {
        OverwriteMode.OVERWRITE -> right
        OverwriteMode.RETAIN -> left
    }

    /**
     * Keys come from left, then those found only in right. For example, {a, b} with {b, c} yields
     * a and c copied from their own side and b merged recursively.
     */
    override fun mergeObject(left: JSONObjectPattern, right: JSONObjectPattern): JSONObjectPattern {
        val keys = (left.pattern.keys + right.pattern.keys)
        val result = keys.associateBy(
            keySelector = { it },
            valueTransform = { key ->
                val leftVal = left.pattern[key]
                val rightVal = right.pattern[key]
                when {
                    leftVal != null && rightVal != null -> merge(leftVal, rightVal)
                    leftVal != null -> leftVal
                    rightVal != null -> rightVal
                    else -> throw IllegalArgumentException("No value for $key, unreachable!")
                }
            }
        )
        return JSONObjectPattern(pattern = result)
    }

    /**
     * Lists are not merged element by element. With OVERWRITE the right list replaces the left one
     * entirely, and with RETAIN the left is kept.
     */
    override fun mergeList(left: ListPattern, right: ListPattern): ListPattern = when (overwriteMode) {
        OverwriteMode.OVERWRITE -> right
        OverwriteMode.RETAIN -> left
    }


    override fun merge(left: Pattern, right: Pattern): Pattern {
        return super.merge(left, right)
    }

    override fun resolve(left: Pattern, right: Pattern): Pattern {
        return super.resolve(left, right)
    }

}
