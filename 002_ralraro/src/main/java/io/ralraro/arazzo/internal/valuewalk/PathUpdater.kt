/*
 * Removes the node at a path and returns the rebuilt tree. The parsed segments share one iterator
 * that each step consumes. When it runs out, walkValue yields null for the node reached, and each
 * parent on the way back up copies itself without that child. Entries that are not on the path are
 * carried into the copies unchanged.
 */
package io.ralraro.arazzo.internal.valuewalk

import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

// Walks a value along a path; a null result from a child removes that child from its parent
class PathUpdater(
    override val dispatcher: ValueDispatcher<Value?, Iterator<PathSegment>> = DefaultDispatcher(),
    override val path: PathCursor<Iterator<PathSegment>> = PathCursor(emptyList<PathSegment>().iterator()),
) : StepOperation<Value?, Iterator<PathSegment>> {
    /**
     * An empty path removes the whole value, so the result is null.
     */
    fun updatePath(value: Value, path: String): Value? {
        val segments = PathSegment.PathParser.parse(path).iterator()
        return walkValue(value, PathCursor(segments))
    }

    override fun walkValue(value: Value, path: PathCursor<Iterator<PathSegment>>): Value? {
        // Exhausted segments mark the target: returning null tells the calling parent to drop this
        // node.
        if(!path.segments.hasNext()) return null
        return super.walkValue(value, path)
    }

    override fun visitScalar(value: ScalarValue, path: PathCursor<Iterator<PathSegment>>): ScalarValue? {
        if(path.segments.hasNext()) throw IllegalStateException("Unexpected path segment at scalar: '${path.segments.next()}'")
        return null
    }

    override fun visitObject(value: JSONObjectValue, path: PathCursor<Iterator<PathSegment>>): JSONObjectValue {
        val segment = path.segments.nextOrNull<PathSegment.KeySegment>()
            ?: throw IllegalStateException("Unexpected end of path")
        val key = segment.key
        val childValue = value.jsonObject[key] ?: throw IllegalStateException("Key not found: $key")
        val updatedChild = walkValue(childValue, path)
        return when(updatedChild) {
            // For {a:{b:1,c:2}} with keys a then b, the inner walk returns null, giving {c:2}, and
            // the outer step then replaces a, giving {a:{c:2}}.
            null -> value.copy(value.jsonObject - key)
            else -> value.copy(value.jsonObject + (key to updatedChild))
        }
    }

    override fun visitArray(value: JSONArrayValue, path: PathCursor<Iterator<PathSegment>>): JSONArrayValue {
        val index = path.segments.nextOrNull<PathSegment.IndexSegment>()?.index
            ?: throw IllegalStateException("Unexpected end of path")
        // The bounds are checked before walking, so a negative or too-large index fails without
        // descending.
        if(index !in value.list.indices) throw IllegalStateException("Index out of bounds: $index")
        val updatedElement = walkValue(value.list[index], path)
        return when(updatedElement) {
            // Removal shifts later elements down: dropping index 1 of [x,y,z] yields [x,z].
            null -> value.copy(value.list.removeAt(index))
            else -> value.copy(ListHelper.replaceAt(value.list, index, updatedElement))
        }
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

    companion object {
        // Returns a copy of the list without the element at the given index
        private fun <T> List<T>.removeAt(index: Int): List<T> {
            // The elements are copied into a new mutable list first, so the array being updated
            // keeps its original elements.
            return this.toMutableList().apply { removeAt(index) }
        }
    }
}
