/*
 * Writes a value at a pointer path inside an immutable JSON value tree and returns a rebuilt tree.
 * Descent consumes one segment per level from the iterator shared by every recursive call, so each
 * level sees only the segments after its own. Missing object keys, or an index equal to an array's
 * size, are filled with an empty container whose kind is chosen by peeking at the following
 * segment. The walk stops once no segment remains; the value at that spot is then replaced by the
 * new one, and each level rebuilds its own object or array around it.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.conversion.ExpectedSegmentException
import io.ralraro.arazzo.internal.conversion.IndexPathException
import io.ralraro.arazzo.internal.conversion.IndexedPathException
import io.ralraro.arazzo.internal.conversion.PathConcatenationException
import io.ralraro.arazzo.internal.conversion.PeekingIterator
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerTypeMismatchException
import io.ralraro.arazzo.internal.conversion.WorkflowReference
import io.ralraro.arazzo.internal.conversion.peekingIterator
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueUpdater(
    override val dispatcher: ValueDispatcher<Value, UpdateContext> = ValueTypeDispatcher()
) : ValueResolver<Value, UpdateContext> {
    /**
     * This default cursor has no segments, so resolving through it returns NullValue; setAtPath
     * and setWithContext each build their own cursor instead.
     */
    override val path = PathCursor(UpdateContext.empty())

    fun setAtPath(value: Value, path: String, newValue: Value): Value {
        // Example: segments [key "a", index 0] on {} give {"a": [newValue]}. The missing "a"
        // becomes an empty array, and index 0 equals that array's size 0, so newValue is appended.
        val segments = PointerSegment.parseSegments(path).iterator().peekingIterator()
        val newCursor = PathCursor(UpdateContext(segments, newValue))
        return resolve(value, newCursor)
    }

    /**
     * A result of another type raises IllegalStateException instead of returning.
     */
    inline fun <reified T: Value> setAtPathTyped(value: Value, path: String, newValue: Value): T {
        return setAtPath(value, path, newValue) as? T
            ?: error("Result cannot be cast to expected type: ${T::class}")
    }

    fun setWithContext(value: Value, updateContext: UpdateContext): Value {
        return resolve(value, PathCursor(updateContext))
    }

    inline fun <reified T: Value> setWithContextTyped(value: Value, updateContext: UpdateContext): T {
        return setWithContext(value, updateContext) as? T
            ?: error("Result cannot be cast to expected type: ${T::class}")
    }

    /**
     * This is the stopping rule: with no segments left, the current value is replaced whatever its
     * type, so an empty path replaces the root.
     */
    override fun resolve(value: Value, cursor: PathCursor<UpdateContext>): Value {
        return if (!cursor.context.path.hasNext()) cursor.context.value
        else super.resolve(value, cursor)
    }

    /**
     * A scalar has no children, so any remaining segment cannot be followed and is reported with
     * the scalar's class.
     */
    override fun mapScalar(value: ScalarValue, cursor: PathCursor<UpdateContext>): Value {
        val segments = cursor.context.path
        if(!segments.hasNext()) return cursor.context.value

        val nextSegment = segments.next()
        throw WorkflowReference(nextSegment, value::class.simpleName ?: "")
    }

    override fun mapObject(value: JSONObjectValue, cursor: PathCursor<UpdateContext>): JSONObjectValue {
        val segments = cursor.context.path
        if(!segments.hasNext()) throw ExpectedSegmentException(PointerSegment.KeySegment::class)

        val segment = segments.next()
        if(segment !is PointerSegment.KeySegment) throw PointerTypeMismatchException(PointerSegment.KeySegment::class, segment)

        // A missing key is filled with an empty container that the recursive resolve then fills or
        // replaces.
        val childValue = value.jsonObject[segment.key] ?: createContainer(segments, segment)
        val updatedChild = resolve(childValue, cursor)
        // Map plus pair overwrites an existing key or adds a new one, and all other entries are
        // kept.
        return value.copy(value.jsonObject + (segment.key to updatedChild))
    }

    override fun mapArray(value: JSONArrayValue, cursor: PathCursor<UpdateContext>): JSONArrayValue {
        val segments = cursor.context.path
        if(!segments.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)

        val segment = segments.next()
        if(segment !is PointerSegment.IndexSegment) throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        // Valid indexes run from 0 to size. For a size-2 list, index 2 appends and index 3 throws.
        if(segment.index < 0) throw IndexPathException(segment, value.list.size)
        if(segment.index > value.list.size) throw IndexedPathException(segment, value.list.size, "update")

        val currentChild = value.list.getOrNull(segment.index) ?: createContainer(segments, segment)
        val updatedChild = resolve(currentChild, cursor)

        // An empty list can only reach here with index 0, so the result is a one-element list.
        val updatedChildren = value.list.takeIf { it.isNotEmpty() }?.replaceOrAppend(segment.index, updatedChild) ?: listOf(updatedChild)
        return value.copy(updatedChildren)
    }

    override fun identity(value: Value, cursor: PathCursor<UpdateContext>): Value {
        val segments = cursor.context.path
        if(!segments.hasNext()) return cursor.context.value

        // Reports the location of the next segment that could not be applied, or "<current>" if
        // none can be read.
        throw PathConcatenationException(value::class.simpleName ?: "", segments.asSequence().firstOrNull()?.location ?: "<current>")
    }

    // Builds an empty container whose kind matches the upcoming segment (or the current one when none follows)
    private fun createContainer(segments: PeekingIterator<PointerSegment>, currentSegment: PointerSegment): Value {
        // peek does not consume, so the recursive call still reads that segment. With no next
        // segment, the container made here is replaced by the new value at once.
        val next = if(segments.hasNext()) segments.peek() else currentSegment

        return when (next) {
            is PointerSegment.KeySegment -> JSONObjectValue(emptyMap())
            is PointerSegment.IndexSegment -> JSONArrayValue(emptyList())
        }
    }

    companion object {
        // Replaces the element at the index, or appends when the index equals the current size
        fun <T> List<T>.replaceOrAppend(index: Int, value: T): List<T> {
            // Works on a copy, so the receiver list is never modified; indexes beyond size throw.
            val items = toMutableList()

            when(index) {
                in items.indices -> items[index] = value
                items.size -> items += value
                else -> throw IndexOutOfBoundsException("Index $index is too far out of bounds for size ${items.size}")
            }
            return items
        }

        /**
         * The extension compiles to the same JVM signature (list, index, value), so this wrapper
         * needs a distinct JVM name to avoid a clash.
         */
        @JvmName("replaceOrAppendTo")
        fun <T> replaceOrAppend(list: List<T>, index: Int, value: T): List<T> = list.replaceOrAppend(index, value)
    }
}
