/*
 * Removes the value at a parsed path and returns the rebuilt tree. As in reading, one shared
 * segment iterator is consumed one step per object or array. Once the iterator is empty, visit
 * returns null, which tells the parent to drop that key or element. Each parent above rebuilds
 * itself with copy, putting the changed child back under the same key or index. An empty path
 * returns null for the whole value, and bad segments, missing keys and bad indices raise errors.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class PathRemover(
    override val handler: ValueHandler<Value?, Iterator<PathSegment>> = TypeDispatcher(),
    override val context: ValueVisitorContext<Iterator<PathSegment>> = ValueVisitorContext(emptyList<PathSegment>().iterator())
): ValueVisitor<Value?, Iterator<PathSegment>> {
    companion object {
        /**
         * Works on a mutable copy, so the source list stays as it is; later items shift down, e.g.
         * [x, y, z] minus index 1 gives [x, z].
         */
        private fun <T> List<T>.removeItem(index: Int): List<T> {
            return toMutableList().also { it.removeAt(index) }
        }
    }

    fun removePath(value: Value, rawPath: String): Value? {
        val segments = PathSegment.parser.parse(rawPath).iterator()
        val context = ValueVisitorContext(segments)
        return visit(value, context)
    }

    override fun visit(value: Value, context: ValueVisitorContext<Iterator<PathSegment>>): Value? {
        // Null here is the removal signal, not a missing value.
        if (!context.path.hasNext()) return null
        return super.visit(value, context)
    }

    override fun visitOther(value: Value, context: ValueVisitorContext<Iterator<PathSegment>>): Value {
        error("Unexpected generic value: $value, can't process")
    }

    override fun visitScalar(value: ScalarValue, context: ValueVisitorContext<Iterator<PathSegment>>): ScalarValue? {
        if (!context.path.hasNext()) return null
        val remaining = context.path.next()
        error("Unexpected path segment at scalar: '$remaining'")
    }

    override fun visitObject(value: JSONObjectValue, context: ValueVisitorContext<Iterator<PathSegment>>): JSONObjectValue {
        if (!context.path.hasNext()) error("Unexpected end of path")
        val segment = context.path.next()
        if (segment !is PathSegment.KeySegment) error(
            "Unexpected path segment at: '${segment.pathSoFar()}', expected: ${PathSegment.KeySegment::class.simpleName} got ${segment::class.simpleName}"
        )

        val key = segment.key
        val existing = value.jsonObject[key] ?: error("Key not found: $key")
        val removed = visit(existing, context)
        // For {a: {b: 1, c: 2}} and segments a then b, the inner object gets null back for b and
        // becomes {c: 2}; the root then reaches the line below with a non-null child.
        if (removed == null) {
            return value.copy(jsonObject = value.jsonObject - key)
        }

        return value.copy(jsonObject = value.jsonObject + (key to removed))
    }

    override fun visitArray(value: JSONArrayValue, context: ValueVisitorContext<Iterator<PathSegment>>): JSONArrayValue {
        if (!context.path.hasNext()) error("Unexpected end of path")
        val segment = context.path.next()
        if (segment !is PathSegment.IndexSegment) error(
            "Unexpected path segment at: '${segment.pathSoFar()}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}"
        )

        val index = segment.index
        if (index !in value.list.indices) error("Index out of bounds: $index")

        val removed = visit(value.list[index], context)
        if (removed == null) {
            return value.copy(list = value.list.removeItem(index))
        }
        return value.copy(list = ListUpdates.replaceAt(value.list, index, removed))
    }
}
