/*
 * Removes the value at a pointer-style path and returns the rebuilt tree, or null when there are
 * no segments at all, which means the root itself is removed. Descent works the same way as in the
 * reader, consuming one shared segment iterator. When a child resolves to null, its key or element
 * is dropped from the parent. Otherwise the parent is copied with the updated child put back in
 * place. Only the containers along the path are rebuilt; sibling entries keep their existing
 * values. Errors are reported the same way as in the reader.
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

class PathRemover(
    override val dispatcher: ValueDispatcher<Value?, Iterator<PointerSegment>> = ValueTypeDispatcher(),
    override val path: PathCursor<Iterator<PointerSegment>> = PathCursor(emptyList<PointerSegment>().iterator())
) : ValueResolver<Value?, Iterator<PointerSegment>> {
    fun applyPath(value: Value, path: String): Value? {
        val iterator = PointerSegment.parseSegments(path).iterator()
        return resolve(value, PathCursor(iterator))
    }

    // A value reached with no segments left is the one removed
    override fun resolve(value: Value, path: PathCursor<Iterator<PointerSegment>>): Value? {
        // Reaching a value with no segments left marks it for removal, and the null signals the
        // parent to drop it.
        if (!path.remaining.hasNext()) return null
        return super.resolve(value, path)
    }

    override fun mapObject(value: JSONObjectValue, path: PathCursor<Iterator<PointerSegment>>): JSONObjectValue {
        val iterator = path.remaining
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.KeySegment::class)
        val segment = iterator.next()
        if (segment !is PointerSegment.KeySegment) throw PointerTypeMismatchException(PointerSegment.KeySegment::class, segment)

        val key = segment.key
        val existing = value.jsonObject[key] ?: throw UnknownKeysPathException(segment, value.jsonObject.keys)

        // Example: removing key a, then key b, from {"a":{"b":1,"c":2}}. Resolving 1 returns null,
        // so the inner object becomes {"c":2}, and the outer object stores that under a.
        val updatedChild = resolve(existing, path)
        return if (updatedChild == null) {
            // minus builds a new map without the key, so the original object stays unchanged.
            value.copy(value.jsonObject.minus(key))
        } else {
            // plus replaces the entry under the same key with the rebuilt child.
            value.copy(value.jsonObject.plus(key to updatedChild))
        }
    }

    override fun mapArray(value: JSONArrayValue, path: PathCursor<Iterator<PointerSegment>>): JSONArrayValue {
        val iterator = path.remaining
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)
        val segment = iterator.next()
        if (segment !is PointerSegment.IndexSegment) throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)

        val index = segment.index
        // indices rejects negative values and any index at or beyond size, so the list access
        // below stays in range.
        if (index !in value.list.indices) throw ArrayIndexException(segment, value.list.size)

        val childValue = value.list[index]
        val updatedChild = resolve(childValue, path)
        return if (updatedChild == null) {
            // Later elements shift down by one. For example, removing index 1 from [x,y,z] leaves
            // [x,z].
            value.copy(value.list.removeElement(index))
        } else {
            // The rebuilt child is handed to ValueUpdater.replaceOrAppend with an index already
            // checked to be in range.
            value.copy(ValueUpdater.replaceOrAppend(value.list, index, updatedChild))
        }
    }

    override fun mapScalar(value: ScalarValue, path: PathCursor<Iterator<PointerSegment>>): ScalarValue? {
        return when(path.remaining.hasNext()) {
            // A scalar cannot hold the remaining segments, so the error names the next segment and
            // the scalar's class.
            true -> throw WorkflowReference(path.remaining.next(), value::class.simpleName ?: "")
            false -> null
        }
    }

    override fun identity(value: Value, path: PathCursor<Iterator<PointerSegment>>): Value {
        val valueType = value::class.simpleName ?: ""
        // The next unread segment, if there is one, gives the error its location. Otherwise the
        // location falls back to "<current>".
        val segment = path.remaining.asSequence().firstOrNull()
        val location = segment?.location ?: "<current>"
        throw PathConcatenationException(valueType, location)
    }

    private companion object {
        /**
         * Removes the element from a mutable copy, so the caller's list is left untouched.
         */
        private fun <T> List<T>.removeElement(index: Int) : List<T> {
            val mutable = toMutableList()
            mutable.removeAt(index)
            return mutable
        }
    }
}
