/*
 * Returns a copy of a Value tree in which the node at a given path has been replaced by a new
 * value. Missing keys and indices along the way are filled with empty objects or arrays. The path
 * is parsed into a peekable iterator of segments and stored, together with the new value, in a
 * single UpdateContext that is passed unchanged down the recursion. Each object or array level
 * consumes exactly one segment, so the shared iterator's position records how deep the walk has
 * gone. Descent stops when the iterator is empty, and at that point visit returns the new value.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.path.Peekable
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.arazzo.internal.path.PathSegment.IndexSegment
import io.ralraro.arazzo.internal.path.PathSegment.KeySegment
import io.ralraro.arazzo.internal.path.asPeekable
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal class NodeMapper(
    override val handler: ValueHandler<Value, UpdateContext> = TypeDispatcher()
) : ValueVisitor<Value, UpdateContext> {
    override val context = ValueVisitorContext(UpdateContext.emptyContext())

    fun updateAtPath(
        value: Value,
        path: String,
        newValue: Value
    ): Value {
        // The iterator must be peekable so emptyContainerFor can inspect the next segment without
        // consuming it.
        val parsed = PathSegment.parse(path).iterator().asPeekable()
        val updatedValue = visit(
            value = value,
            ctx = ValueVisitorContext(UpdateContext(parsed, newValue))
        )
        return updatedValue
    }

    inline fun <reified T: Value> updateAtPathTyped(
        value: Value,
        path: String,
        newValue: Value
    ): T {
        val result = updateAtPath(value, path, newValue)
        // A result of any other type raises IllegalStateException.
        return result as? T ?: error("Result cannot be cast to expected type: ${Value::class}")
    }

    /**
     * Because this check runs before dispatch, a node of any type is replaced once the path is
     * used up. An empty path replaces the root itself.
     */
    override fun visit(value: Value, ctx: ValueVisitorContext<UpdateContext>): Value {
        // If we've consumed all the path, just replace this value and return
        if (!ctx.path.path.hasNext()) return ctx.path.value
        // Else continue walking down
        return super.visit(value, ctx)
    }

    /**
     * When this is reached through visit, segments still remain, which means the path tries to
     * continue below a scalar.
     */
    override fun visitScalar(value: ScalarValue, ctx: ValueVisitorContext<UpdateContext>): Value {
        if (ctx.path.path.hasNext()) {
            error("Unexpected path segment at scalar: '${ctx.path.path.next()}'")
        }
        return ctx.path.value
    }

    override fun visitObject(
        value: JSONObjectValue,
        ctx: ValueVisitorContext<UpdateContext>
    ): JSONObjectValue {
        val pathIterator = ctx.path.path
        if (!pathIterator.hasNext()) error("Unexpected end of path")
        val segment = pathIterator.next()
        if (segment !is KeySegment) {
            error(
                "Unexpected path segment at: '${segment.pathSoFar}', expected: ${KeySegment::class.simpleName} got ${segment::class.simpleName}"
            )
        }
        // Example: updating {} with the segments key a, key b, index 0 creates {} for a, because
        // the next segment is a key, and [] for b, because the next segment is an index.
        val current = value.jsonObject[segment.key] ?: emptyContainerFor(
            pathIterator,
            segment
        )
        val updated = visit(
            value = current,
            ctx = ctx
        )
        // Adding the pair replaces an existing key or appends a new one, leaving the input object
        // unchanged.
        return value.copy(jsonObject = value.jsonObject + (segment.key to updated))
    }

    override fun visitArray(
        value: JSONArrayValue,
        ctx: ValueVisitorContext<UpdateContext>
    ): JSONArrayValue {
        val pathIterator = ctx.path.path
        if (!pathIterator.hasNext()) error("Unexpected end of path")
        val segment = pathIterator.next()
        if (segment !is IndexSegment) {
            error(
                "Unexpected path segment at: '${segment.pathSoFar}', expected: ${IndexSegment::class.simpleName} got ${segment::class.simpleName}"
            )
        }
        // An index equal to the size means append. With size 2, index 2 appends, while index 3
        // fails here.
        if (segment.index > value.list.size) {
            error("Cannot skip indices. List size: ${value.list.size}, requested: ${segment.index}")
        }
        val current = value.list.getOrNull(segment.index) ?: emptyContainerFor(
            pathIterator,
            segment
        )
        val updated = visit(
            value = current,
            ctx = ctx
        )
        // An empty list can only be reached with index 0, because the check above rejects anything
        // larger, so the result is a single-element list.
        val updatedList = if (value.list.isNotEmpty()) {
            if (segment.index == value.list.size) value.list + updated
            else value.list.replaceAt(segment.index, updated)
        } else listOf(updated)
        return value.copy(list = updatedList)
    }

    override fun visitGeneric(
        value: Value,
        ctx: ValueVisitorContext<UpdateContext>
    ): Value {
        // If we've consumed all the path, just replace this value and return
        if (!ctx.path.path.hasNext()) return ctx.path.value
        // Else we've hit a value, but still have more to traverse
        error("Unexpected generic value: $value, can't process")
    }

    // Empty container shaped for the next segment, or for the current one when the path ends here
    private fun emptyContainerFor(pathIterator: Peekable<PathSegment>, current: PathSegment): Value {
        val next = if (pathIterator.hasNext()) pathIterator.peek() else current
        return when (next) {
            is KeySegment -> JSONObjectValue(emptyMap())
            is IndexSegment -> JSONArrayValue(emptyList())
        }
    }

    companion object {
        /**
         * Works on a mutable copy, so the receiver list stays unchanged. It throws if the index is
         * out of range.
         */
        fun <T> List<T>.replaceAt(index: Int, value: T) = toMutableList().apply { set(index, value) }
    }
}
