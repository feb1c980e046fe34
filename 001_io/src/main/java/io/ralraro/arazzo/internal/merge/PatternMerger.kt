/*
 * Merges Pattern trees through Merger.merge, defaulting to PatternDispatcher, THROW_ON_CONFLICT
 * and OVERWRITE. Scalars and lists are taken whole from one side, chosen by mergeMode. Objects are
 * merged key by key, recursing through merge for shared keys. resolve is widened so that an
 * AnyValuePattern on either side yields the other side instead of a conflict.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

class PatternMerger(
    override val dispatcher: ShapeDispatcher<Pattern, ScalarType, JSONObjectPattern, ListPattern> = PatternDispatcher,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val mergeMode: MergeMode = MergeMode.OVERWRITE
) : Merger<Pattern, ScalarType, JSONObjectPattern, ListPattern> {
    override fun mergeScalars(left: ScalarType, right: ScalarType): ScalarType {
        return when(mergeMode) {
            MergeMode.OVERWRITE -> right
            MergeMode.RETAIN -> left
        }
    }

    /**
     * Keys are the union of both maps, and a key present on one side only keeps that side's
     * pattern. For example, left {a, b} and right {b, c} give a and c unchanged and b from merge
     * of the two b patterns.
     */
    override fun mergeObjects(left: JSONObjectPattern, right: JSONObjectPattern): JSONObjectPattern {
        return JSONObjectPattern(
            (left.pattern.keys + right.pattern.keys).associateWith { key ->
                val leftPattern = left.pattern[key]
                val rightPattern = right.pattern[key]

                when {
                    leftPattern != null && rightPattern != null -> this.merge(leftPattern, rightPattern)
                    else -> leftPattern ?: rightPattern ?: throw IllegalArgumentException("No value for $key, unreachable!")
                }
            }
        )
    }

    override fun mergeLists(left: ListPattern, right: ListPattern): ListPattern {
        // Lists are not combined element by element: OVERWRITE returns right's list and RETAIN
        // returns left's.
        return when(mergeMode) {
            MergeMode.OVERWRITE -> right
            MergeMode.RETAIN -> left
        }
    }

    /**
     * Runs before the default conflict handling. For example, AnyValuePattern against a
     * JSONObjectPattern returns the object whatever conflictPolicy says. If both sides are
     * AnyValuePattern, the first check matches and right is returned.
     */
    override fun resolve(left: Pattern, right: Pattern): Pattern {
        return when {
            left is AnyValuePattern -> right
            right is AnyValuePattern -> left
            else -> super.resolve(left, right)
        }
    }
}
