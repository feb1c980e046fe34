/*
 * Merges Pattern trees with PatternFolder by default, throwing on kind mismatches and letting the
 * right side overwrite unless configured otherwise. Scalars and lists are never combined: strategy
 * picks one side whole, while JSON object patterns are merged key by key.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

class PatternMerger(
    override val folder: Folder<Pattern, ScalarType, JSONObjectPattern, ListPattern> = PatternFolder,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val strategy: MergeStrategy = MergeStrategy.OVERWRITE
): Merger<Pattern, ScalarType, JSONObjectPattern, ListPattern> {
    override fun mergeScalar(left: ScalarType, right: ScalarType) = when(strategy) {
            MergeStrategy.OVERWRITE -> right
            MergeStrategy.RETAIN -> left
        }

    override fun mergeObject(left: JSONObjectPattern, right: JSONObjectPattern): JSONObjectPattern {
        val keys = left.pattern.keys + right.pattern.keys
        // Keys present in both maps recurse through merge, so nested objects merge deeply and
        // mismatched kinds go to the conflict policy; a key in one map keeps its value. With
        // OVERWRITE, {a, b:[x]} and {b:[y], c} give {a, b:[y], c}.
        val merged = keys.associateWith { key ->
            val thisValue = left.pattern[key]
            val thatValue = right.pattern[key]

            when {
                thisValue != null && thatValue != null -> merge(thisValue, thatValue)
                else -> thisValue ?: thatValue ?: throw IllegalArgumentException("No value for $key, unreachable!")
            }
        }

        return JSONObjectPattern(merged)
    }

    override fun mergeArray(left: ListPattern, right: ListPattern): ListPattern {
        return when(strategy) {
            MergeStrategy.OVERWRITE -> right
            MergeStrategy.RETAIN -> left
        }
    }

}
