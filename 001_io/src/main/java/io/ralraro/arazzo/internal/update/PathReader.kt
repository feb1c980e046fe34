/*
 * Reads the value found at a pointer-style path. readPath parses the path string into segments,
 * and resolve then consumes one segment per level from a single shared iterator. Each map method
 * advances that iterator before recursing, so the next level sees only the segments still left.
 * Objects require a key segment and arrays an index segment. A wrong segment kind, a missing key,
 * an out-of-range index, segments left over at a scalar, or any unrecognized value type each throw
 * an exception instead of returning a value.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.conversion.ArrayIndexException
import io.ralraro.arazzo.internal.conversion.ExpectedSegmentException
import io.ralraro.arazzo.internal.conversion.PathConcatenationException
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerTypeMismatchException
import io.ralraro.arazzo.internal.conversion.UnknownKeysPathException
import io.ralraro.arazzo.internal.conversion.WorkflowReference
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class PathReader(
    override val dispatcher: ValueDispatcher<Value, Iterator<PointerSegment>> = ValueTypeDispatcher()
) : ValueResolver<Value, Iterator<PointerSegment>> {
    /**
     * This default cursor is never used by readPath, which builds a fresh cursor from the parsed
     * segments on every call.
     */
    override val path: PathCursor<Iterator<PointerSegment>> = PathCursor<Iterator<PointerSegment>>(emptyList<PointerSegment>().iterator())

    fun readPath(value: Value, path: String): Value {
        val segments = PointerSegment.parseSegments(path)
        return resolve(value, PathCursor(segments.iterator()))
    }

    // A value reached with no segments left is the one read
    override fun resolve(value: Value, path: PathCursor<Iterator<PointerSegment>>): Value {
        if (!path.remaining.hasNext()) return value
        return super.resolve(value, path)
    }

    override fun mapScalar(value: ScalarValue, path: PathCursor<Iterator<PointerSegment>>): Value {
        return when(path.remaining.hasNext()) {
            // Segments remain, but a scalar cannot be descended into, so the error reports the
            // next segment along with the scalar's class name.
            true -> throw WorkflowReference(path.remaining.next(), value::class.simpleName ?: "")
            false -> value
        }
    }

    override fun mapObject(value: JSONObjectValue, path: PathCursor<Iterator<PointerSegment>>): Value {
        val iterator = path.remaining
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.KeySegment::class)
        val segment = iterator.next()
        if (segment !is PointerSegment.KeySegment) throw PointerTypeMismatchException(PointerSegment.KeySegment::class, segment)
        // The same cursor is passed down, and its iterator is already past this key, so the child
        // only sees the segments that follow it.
        return value.jsonObject[segment.key]?.let { resolve(it, path) } ?: throw UnknownKeysPathException(segment, value.jsonObject.keys)
    }

    override fun mapArray(value: JSONArrayValue, path: PathCursor<Iterator<PointerSegment>>): Value {
        val iterator = path.remaining
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)
        val segment = iterator.next()
        if (segment !is PointerSegment.IndexSegment) throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)

        // getOrNull covers negative indices as well as indices that are too large. For example,
        // index 3 on a three-element list throws ArrayIndexException carrying size 3.
        val element = value.list.getOrNull(segment.index)
            ?: throw ArrayIndexException(segment, value.list.size)

        return resolve(element, path)
    }

    override fun identity(value: Value, path: PathCursor<Iterator<PointerSegment>>): Value {
        val valueType = value::class.simpleName ?: ""
        // The location comes from the next unread segment, or falls back to "<current>" when the
        // iterator is already exhausted.
        val segment = path.remaining.asSequence().firstOrNull()
        val location = segment?.location ?: "<current>"
        throw PathConcatenationException(valueType, location)
    }
}
