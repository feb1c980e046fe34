/*
 * Follows a parsed path down a value tree and returns the value where the path ends. readPath
 * parses the raw path into segments and shares one iterator across the recursion, so each object
 * or array step consumes exactly one segment before it descends. TypeDispatcher, the default
 * handler, routes each value to the matching visit method. When the iterator runs dry, the current
 * value is the result. Segments that don't fit the value's shape, missing keys, out-of-range
 * indices and other value kinds all raise an error.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class PathReader(
    override val handler: ValueHandler<Value, Iterator<PathSegment>> = TypeDispatcher(),
): ValueVisitor<Value, Iterator<PathSegment>> {
    /**
     * A context with no segments; readPath builds a fresh one for each call instead of using this
     * one.
     */
    override val context: ValueVisitorContext<Iterator<PathSegment>> = ValueVisitorContext(emptyList<PathSegment>().iterator())

    fun readPath(value: Value, rawPath: String): Value {
        val path = PathSegment.parser.parse(rawPath)
        return visit(value, ValueVisitorContext(path.iterator()))
    }

    override fun visit(value: Value, context: ValueVisitorContext<Iterator<PathSegment>>): Value {
        // An exhausted path means the walk has arrived: for segments key a then index 0, the
        // object takes a, the array takes 0, and this returns that element.
        if (!context.path.hasNext()) return value
        return super.visit(value, context)
    }

    override fun visitScalar(value: ScalarValue, context: ValueVisitorContext<Iterator<PathSegment>>): Value {
        if (!context.path.hasNext()) return value
        val remaining = context.path.next()
        error("Unexpected path segment at scalar: '$remaining'")
    }

    override fun visitObject(value: JSONObjectValue, context: ValueVisitorContext<Iterator<PathSegment>>): Value {
        if (!context.path.hasNext()) error("Unexpected end of path")
        val segment = context.path.next()
        if (segment !is PathSegment.KeySegment) error(
            "Unexpected path segment at: '${segment.pathSoFar()}', expected: ${PathSegment.KeySegment::class.simpleName} got ${segment::class.simpleName}"
        )

        val key = segment.key
        val next = value.jsonObject[key] ?: error("Key not found: $key")
        return visit(next, context)
    }

    override fun visitArray(value: JSONArrayValue, context: ValueVisitorContext<Iterator<PathSegment>>): Value {
        if (!context.path.hasNext()) error("Unexpected end of path")
        val segment = context.path.next()
        if (segment !is PathSegment.IndexSegment) error(
            "Unexpected path segment at: '${segment.pathSoFar()}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}"
        )

        val index = segment.index
        val next = value.list.getOrNull(index) ?: error("Index out of bounds: $index")
        return visit(next, context)
    }

    override fun visitOther(value: Value, context: ValueVisitorContext<Iterator<PathSegment>>): Value {
        error("Unexpected generic value: $value, can't process")
    }
}
