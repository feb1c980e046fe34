/*
 * Merges Value trees through Merger.merge, defaulting to ValueDispatcher, THROW_ON_CONFLICT and
 * OVERWRITE. Scalars and arrays are taken whole from one side, chosen by mergeMode, and objects
 * are merged key by key. resolve is not overridden, so mismatched kinds follow Merger's default
 * equality and conflictPolicy rules.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueMerger(
    override val dispatcher: ShapeDispatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue> = ValueDispatcher,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val mergeMode: MergeMode = MergeMode.OVERWRITE
) : Merger<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    override fun mergeScalars(left: ScalarValue, right: ScalarValue): ScalarValue {
        return when(mergeMode) {
            MergeMode.OVERWRITE -> right
            MergeMode.RETAIN -> left
        }
    }

    override fun mergeObjects(left: JSONObjectValue, right: JSONObjectValue): JSONObjectValue {
        // Key union of both objects: a key present on one side copies that value, and a shared key
        // recurses. For example, {x:1} with {x:2, y:3} under OVERWRITE gives {x:2, y:3}.
        return JSONObjectValue(
            (left.jsonObject.keys + right.jsonObject.keys).associateWith { key ->
                val leftValue = left.jsonObject[key]
                val rightValue = right.jsonObject[key]

                when {
                    leftValue != null && rightValue != null -> this.merge(leftValue, rightValue)
                    else -> leftValue ?: rightValue ?: throw IllegalArgumentException("No value for $key, unreachable!")
                }
            }
        )
    }

    override fun mergeLists(left: JSONArrayValue, right: JSONArrayValue): JSONArrayValue {
        // Arrays are replaced whole, never concatenated or merged element by element.
        return when(mergeMode) {
            MergeMode.OVERWRITE -> right
            MergeMode.RETAIN -> left
        }
    }
}
