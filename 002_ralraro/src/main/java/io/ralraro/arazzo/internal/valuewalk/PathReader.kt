/*
 * Reads the value found at a path inside a value tree. The path string is parsed into segments,
 * and one iterator over them is shared by every recursive step. Each object visit consumes one key
 * segment and each array visit consumes one index segment. The walk returns the current node once
 * the iterator is exhausted. A wrong segment type, missing key, bad index or leftover segment ends
 * in an IllegalStateException.
 */
package io.ralraro.arazzo.internal.valuewalk

import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class PathReader(
    override val dispatcher: ValueDispatcher<Value, Iterator<PathSegment>> = DefaultDispatcher(),
) : StepOperation<Value, Iterator<PathSegment>> {
    override val path: PathCursor<Iterator<PathSegment>> = PathCursor(emptyList<PathSegment>().iterator())

    /**
     * A fresh cursor is built on each call because the iterator is used up as the walk descends;
     * for key segment a then index segment 1 over {a:[x,y]}, the result is y.
     */
    fun getByPath(value: Value, path: String): Value {
        val segments = PathSegment.PathParser.parse(path)
        return walkValue(value, PathCursor(segments.iterator()))
    }

    override fun walkValue(value: Value, path: PathCursor<Iterator<PathSegment>>): Value {
        if (!path.segments.hasNext()) return value
        return super.walkValue(value, path)
    }

    override fun visitScalar(value: ScalarValue, path: PathCursor<Iterator<PathSegment>>): Value {
        // This is reached only while segments are still left, since walkValue returns before
        // dispatching otherwise, so a path that runs past a scalar fails here.
        if(path.segments.hasNext()) throw IllegalStateException("Unexpected path segment at scalar: '${path.segments.next()}'")
        return value
    }

    override fun visitObject(value: JSONObjectValue, path: PathCursor<Iterator<PathSegment>>): Value {
        val segment = path.segments.nextOrNull<PathSegment.KeySegment>()
            ?: throw IllegalStateException("Unexpected end of path")
        val key = segment.key
        val childValue = value.jsonObject[key] ?: throw IllegalStateException("Key not found: $key")
        return walkValue(childValue, path)
    }

    override fun visitArray(value: JSONArrayValue, path: PathCursor<Iterator<PathSegment>>): Value {
        // getOrNull on the next line turns both negative and too-large indexes into the
        // out-of-bounds error instead of an exception from the list.
        val index = path.segments.nextOrNull<PathSegment.IndexSegment>()?.index
            ?: throw IllegalStateException("Unexpected end of path")
        return walkValue(value.list.getOrNull(index) ?: throw IllegalStateException("Index out of bounds: $index"), path)
    }

    override fun visitValue(value: Value, path: PathCursor<Iterator<PathSegment>>): Value {
        throw IllegalStateException("Unexpected generic value: $value, can't process")
    }

    private inline fun <reified T> Iterator<PathSegment>.nextOrNull(): T? {
        return if(!this.hasNext()) null else {
            val next = this.next()
            when(next) {
                is T -> next
                else -> throw IllegalStateException(
                    "Unexpected path segment at: '${next.describe()}', expected: ${T::class.simpleName} got ${next::class.simpleName}"
                )
            }
        }
    }

}
