/*
 * Rebuilds a value tree by walking it through the dispatcher. Scalars and unrecognized value types
 * come back unchanged. Each object entry and each array element is resolved again, with the path
 * cursor extended by its key or by an "[index]" segment. An empty array is replaced by whatever
 * missingValueFactory returns for that path.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.value.update.KeyPath.Companion.div
import io.ralraro.arazzo.internal.value.update.KeyPath.Companion.read
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class DefaultValueMapper(
    override val dispatcher: ValueDispatcher<Value, List<String>> = ValueTypeDispatcher(),
    override val path: PathCursor<List<String>> = PathCursor(emptyList()),
    private val missingValueFactory: (String) -> Value
) : ValueResolver<Value, List<String>> {
    override fun resolve(value: Value, path: PathCursor<List<String>>): Value = super.resolve(value, path)

    override fun mapScalar(value: ScalarValue, path: PathCursor<List<String>>): Value = value

    override fun mapObject(
        value: JSONObjectValue,
        path: PathCursor<List<String>>
    ): Value {
        val mapped = value.jsonObject.mapValues { (key, item) ->
            resolve(item, path / key)
        }
        return JSONObjectValue(mapped)
    }

    override fun mapArray(value: JSONArrayValue, path: PathCursor<List<String>>): Value {
        // An empty array is replaced by the value produced for its key path
        if (value.list.isEmpty()) return missingValueFactory(path.read)
        // Elements get bracketed index segments, so the second element of an array at key items is
        // resolved with items extended by "[1]", which keeps element paths apart from object keys.
        val mapped = value.list.mapIndexed { index, item ->
            resolve(item, path / "[$index]")
        }
        return JSONArrayValue(mapped)
    }

    override fun identity(value: Value, path: PathCursor<List<String>>): Value = value
}
