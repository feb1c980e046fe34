// Stand-in for the missing shared library: io.ralraro.core.jsonoperator.value (ObjectValueOperator,
// ValueOperator) (written from its callers).
package io.ralraro.core.jsonoperator.value

import io.ralraro.core.jsonoperator.JsonPaths
import io.ralraro.core.jsonoperator.Optional
import io.ralraro.core.jsonoperator.PathSegment
import io.ralraro.core.jsonoperator.RootMutableJsonOperator
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/** Reads and writes by path in a JSON value (an empty object by default); every write gives a new operator. */
class ObjectValueOperator(private val value: Value = JSONObjectValue()) : RootMutableJsonOperator {
    override fun get(segments: List<PathSegment>): ReturnValue<Optional<Value>> = HasValue(JsonPaths.get(value, segments))

    override fun insert(path: String, value: Value): ReturnValue<RootMutableJsonOperator> =
        PathSegment.parsePath(path).ifValue { segments -> ObjectValueOperator(JsonPaths.insert(this.value, segments, value)) }

    /** Sets the top-level [key] as written, without reading it as a path. */
    fun rawInsert(key: String, value: Value): ObjectValueOperator {
        val obj = this.value as? JSONObjectValue ?: JSONObjectValue()
        return ObjectValueOperator(JSONObjectValue(obj.jsonObject + (key to value)))
    }

    override fun finalize(): ReturnValue<Value> = HasValue(value)

    override fun toString(): String = "ObjectValueOperator($value)"
}

object ValueOperator {
    fun from(value: Value): ObjectValueOperator = ObjectValueOperator(value)
}
