/*
 * Rebuilds a value tree depth first and tracks the path of labels from the root: object keys are
 * appended as they are, and array positions are appended as [i]. Scalars and other values are
 * returned unchanged, while objects and arrays are rebuilt from their walked children.
 */
package io.ralraro.arazzo.internal.valuewalk

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueTransformer(
    override val dispatcher: ValueDispatcher<Value, List<String>> = DefaultDispatcher(),
    override val path: PathCursor<List<String>> = PathCursor(emptyList()),
    private val defaultValueProvider: (path: String) -> Value,
) : StepOperation<Value, List<String>> {
    override fun visitScalar(value: ScalarValue, path: PathCursor<List<String>>): Value {
        return value
    }

    override fun visitObject(value: JSONObjectValue, path: PathCursor<List<String>>): Value {
        return JSONObjectValue(value.jsonObject.mapValues { (key, child) -> walkValue(child, PathHelper.append(path, key)) })
    }

    override fun visitArray(value: JSONArrayValue, path: PathCursor<List<String>>): Value {
        // An empty array is replaced by the value supplied for its path
        if(value.list.isEmpty()) return defaultValueProvider(PathHelper.format(path))
        val updatedList = value.list.mapIndexed { i, item -> walkValue(item, PathHelper.append(path, "[$i]")) }
        return JSONArrayValue(updatedList)
    }

    override fun visitValue(value: Value, path: PathCursor<List<String>>): Value {
        return value
    }
}
