/*
 * Follows a parsed path through a value tree and returns the value found there. lookup passes one
 * iterator to lookupSegments, which dispatches on the value kind. Object and array steps each take
 * one segment of the expected type and recurse on the child, and an exhausted iterator returns the
 * current value. A type mismatch, a missing key or a bad index throws instead of returning a
 * default.
 */
package io.ralraro.async.internal.pathing

import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueLookup {
    fun lookup(value: Value, path: String): Value {
        return lookupSegments(value, PathSegment.parse(path).iterator())
    }

    private fun lookupSegments(value: Value, segments: Iterator<PathSegment>): Value {
        if (!segments.hasNext()) return value

        return when (value) {
            is ScalarValue -> value.lookupScalar(segments)
            is JSONObjectValue -> value.lookupObject(segments)
            is JSONArrayValue -> value.lookupArray(segments)
            else -> {
                // Values that are not scalar, object or array are accepted only as the end of the
                // path.
                logger.debug("Treating ${value::class.simpleName} as generic value")
                value.lookupGeneric(segments)
            }
        }
    }

    private fun ScalarValue.lookupScalar(segments: Iterator<PathSegment>): Value {
        // Reached only while segments remain, so a path that continues past a scalar throws here.
        check(!segments.hasNext()) { "Unexpected path segment at scalar: '${segments.next()}'" }
        return this
    }

    private fun JSONObjectValue.lookupObject(segments: Iterator<PathSegment>): Value {
        val segment: PathSegment.KeySegment = segments.nextSegment()

        val key = segment.key
        // A missing key throws IllegalStateException through error; it does not return null.
        val child = jsonObject[key] ?: error("Key not found '$key'")
        return lookupSegments(child, segments)
    }

    private fun JSONArrayValue.lookupArray(segments: Iterator<PathSegment>): Value {
        val segment: PathSegment.IndexSegment = segments.nextSegment()
        val index = segment.index
        // getOrNull turns a negative or too-large index into the same error, e.g. index 3 on a
        // three-element list.
        val child = list.getOrNull(index) ?: error("Index out of bounds: $index")
        return lookupSegments(child, segments)
    }

    private fun Value.lookupGeneric(segments: Iterator<PathSegment>): Value {
        if (!segments.hasNext()) return this
        error("Unexpected generic value: $this, can't process")
    }
}
