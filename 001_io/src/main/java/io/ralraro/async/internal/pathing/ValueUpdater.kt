/*
 * Returns a copy of a value tree with the node at a parsed path replaced by a new value.
 * updateSegments walks down the way a lookup does, then rebuilds each object or array on the way
 * back up with its one changed child. Untouched siblings are carried over into the rebuilt nodes.
 * Only existing keys and in-range indexes can be replaced, and no entry is ever added.
 */
package io.ralraro.async.internal.pathing

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueUpdater {
    fun update(value: Value, path: String, newValue: Value): Value {
        return updateSegments(value, PathSegment.parse(path).iterator(), newValue)
    }

    private fun updateSegments(value: Value, segments: Iterator<PathSegment>, newValue: Value): Value {
        // An exhausted path means this node is the target, so an empty segment list replaces the
        // whole value with newValue.
        if (!segments.hasNext()) return newValue

        return when (value) {
            is ScalarValue -> updateScalar(segments, newValue)
            is JSONObjectValue -> value.updateObject(segments, newValue)
            is JSONArrayValue -> value.updateArray(segments, newValue)
            else -> error("Unexpected value type at path: ${value::class.simpleName}")
        }
    }

    private fun updateScalar(segments: Iterator<PathSegment>, newValue: Value): Value {
        // Called only after updateSegments finds a segment remaining, so a path that continues
        // past a scalar fails here.
        check(!segments.hasNext()) { "Unexpected path segment at scalar: '${segments.next()}'" }
        return newValue
    }

    private fun JSONObjectValue.updateObject(segments: Iterator<PathSegment>, newValue: Value): JSONObjectValue {
        val segment: PathSegment.KeySegment = segments.nextSegment()

        val key = segment.key
        val child = jsonObject[key] ?: error("Key not found '$key'")
        val updatedChild = updateSegments(child, segments, newValue)

        // Map plus returns a new map with that key's entry replaced; e.g. updating "/a/1" to 9 in
        // {"a":[1,2]} yields {"a":[1,9]}.
        return this.copy(jsonObject = this.jsonObject + (key to updatedChild))
    }

    private fun JSONArrayValue.updateArray(segments: Iterator<PathSegment>, newValue: Value): JSONArrayValue {
        val segment: PathSegment.IndexSegment = segments.nextSegment()

        val index = segment.index
        val child = list.getOrNull(index) ?: error("Index out of bounds: $index")
        val updatedChild = updateSegments(child, segments, newValue)

        // Descends first and rebuilds afterwards, so a failure deeper in the path leaves no
        // partial result.
        return this.copy(list = this.list.replaceAt(index, updatedChild))
    }

    private fun <T> List<T>.replaceAt(index: Int, replacement: T): List<T> {
        // Works on a mutable copy, so the receiver list is unchanged; the index was already
        // range-checked by getOrNull in updateArray.
        return toMutableList().apply {
            set(index, replacement)
        }
    }
}
