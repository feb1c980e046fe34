/*
 * Converts a Value tree into plain Kotlin values. Scalars yield their native value, objects become
 * maps, arrays become lists, and any other value becomes its string literal. visit hands each
 * value to the handler. convertObject and convertArray call visit again on every child, so nesting
 * of any depth is converted. The context only carries Unit, so the same path object is passed down
 * unchanged.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.core.NoBodyValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal class NativeValueConverter(
    override val handler: ValueHandler<Any?, Unit> = TypeDispatcher(),
    override val context: ValueVisitorContext<Unit> = ValueVisitorContext(Unit)
) : ValueVisitor<Any?, Unit> {
    override fun visit(
        value: Value,
        path: ValueVisitorContext<Unit>
    ): Any? = super.visit(value, path)

    override fun visitScalar(value: ScalarValue, path: ValueVisitorContext<Unit>): Any? =
        value.nativeValue

    override fun visitObject(value: JSONObjectValue, path: ValueVisitorContext<Unit>): Any? =
        convertObject(value, path)

    override fun visitArray(value: JSONArrayValue, path: ValueVisitorContext<Unit>): Any? =
        convertArray(value, path)

    override fun visitOther(value: Value, path: ValueVisitorContext<Unit>): Any? =
        stringify(value, path)

    fun convertObject(value: JSONObjectValue, path: ValueVisitorContext<Unit>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().apply {
            // LinkedHashMap keeps the source object's key order in the result map.
            value.jsonObject.forEach { (key, child) -> put(key, visit(child, path)) }
        }

    fun convertArray(value: JSONArrayValue, path: ValueVisitorContext<Unit>): List<Any?> =
        value.list.map { visit(it, path) }

    /**
     * A NoBodyValue becomes null rather than text, so an absent body is not turned into a string.
     */
    fun stringify(value: Value, path: ValueVisitorContext<Unit>): String? =
        if (value is NoBodyValue) null else value.toStringLiteral()
}
