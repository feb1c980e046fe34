/*
 * Merges values through the Merger dispatch. By default it uses ValueMatcher, throws on a kind
 * mismatch and lets the right scalar win. Objects merge key by key and arrays merge index by
 * index, both recursing into merge where the two sides overlap. Nested structures therefore
 * combine deeply, and a kind mismatch at any depth throws from the top-level call.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueMerger(
    override val kindMatcher: KindMatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue> = ValueMatcher,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val overwriteMode: OverwriteMode = OverwriteMode.OVERWRITE
) : Merger<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    override fun mergeScalar(left: ScalarValue, right: ScalarValue): ScalarValue =
        when (overwriteMode) {
            OverwriteMode.OVERWRITE -> right
            OverwriteMode.RETAIN -> left
        }

    /**
     * Example with OVERWRITE: {a: x, b: y} merged with {b: z, c: w}, all scalars, gives a: x, b:
     * z, c: w, with left keys first.
     */
    override fun mergeObject(left: JSONObjectValue, right: JSONObjectValue): JSONObjectValue {
        val keys = left.jsonObject.keys + right.jsonObject.keys
        val map = keys.associateBy(
            keySelector = { it },
            valueTransform = { key ->
                val leftVal = left.jsonObject[key]
                val rightVal = right.jsonObject[key]
                when {
                    leftVal != null && rightVal != null -> merge(leftVal, rightVal)
                    leftVal != null -> leftVal
                    rightVal != null -> rightVal
                    else -> throw IllegalArgumentException("No value for $key, unreachable!")
                }
            }
        )
        return JSONObjectValue(map)
    }

    override fun mergeList(left: JSONArrayValue, right: JSONArrayValue): JSONArrayValue {
        // Arrays align by index up to the longer length. For example, [x, y, z] with [p] yields
        // [merge(x, p), y, z], so a shorter right array never truncates the result.
        val maxSize = maxOf(left.list.size, right.list.size)
        val merged = (0 until maxSize).map { i ->
            val leftItem = left.list.getOrNull(i)
            val rightItem = right.list.getOrNull(i)
            when {
                leftItem != null && rightItem != null -> merge(leftItem, rightItem)
                leftItem != null -> leftItem
                rightItem != null -> rightItem
                else -> throw IllegalArgumentException("No value at index $i, unreachable!")
            }
        }
        return JSONArrayValue(merged)
    }


    /**
     * Delegates to the interface default; mergeObject and mergeList recurse through here.
     */
    override fun merge(left: Value, right: Value): Value =
        super.merge(left, right)

    override fun resolve(left: Value, right: Value): Value =
        super.resolve(left, right)
}
