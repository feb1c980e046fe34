/*
 * Rebuilds a value tree and tracks the path to each node as a list of strings, with object keys as
 * they are and array positions as "[i]". Scalars and other values pass through unchanged. Only
 * empty arrays are changed: each is replaced by whatever emptyArrayDefault returns for the joined
 * path.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueMapper(
    override val handler: ValueHandler<Value, List<String>> = TypeDispatcher(),
    override val context: ValueVisitorContext<List<String>> = ValueVisitorContext(emptyList()),
    private val emptyArrayDefault: (String) -> Value
) : ValueVisitor<Value, List<String>> {
    override fun visitScalar(value: ScalarValue, context: ValueVisitorContext<List<String>>): Value {
        return value
    }

    override fun visitObject(value: JSONObjectValue, context: ValueVisitorContext<List<String>>): Value {
        return value.jsonObject.mapValues { (key, v) ->
            visit(v, PathContexts.appendKey(context, key))
        }.let(::JSONObjectValue)
    }

    override fun visitArray(value: JSONArrayValue, context: ValueVisitorContext<List<String>>): Value {
        if (value.list.isEmpty()) {
            // Nested empty arrays are reached too, since objects and non-empty arrays recurse into
            // every child with the extended path.
            return emptyArrayDefault(PathContexts.joinPath(context))
        }

        return value.list.mapIndexed { index, v ->
            visit(v, PathContexts.appendKey(context, "[$index]"))
        }.let(::JSONArrayValue)
    }

    override fun visitOther(value: Value, context: ValueVisitorContext<List<String>>): Value {
        return value
    }

    override fun visit(value: Value, context: ValueVisitorContext<List<String>>): Value {
        return super.visit(value, context)
    }
}
