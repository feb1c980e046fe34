// Stand-in for the missing shared library: io.ralraro.core.value.fold (ValueVisitor and its cases)
// (written from its callers).
package io.ralraro.core.value.fold

import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLValue

/**
 * Folds over a value: Value.accept hands the value to the case that fits its shape. Cases that a
 * visitor does not override fall back to opaque.
 */
interface ValueVisitor<C, R> {
    val rootContext: C

    fun opaque(case: OpaqueValueCase<Value, C>): R

    fun scalar(case: ScalarValueCase<Value, C>): R = opaque(OpaqueValueCase(case.value, case.context))

    fun text(case: TextValueCase<Value, C>): R = opaque(OpaqueValueCase(case.value, case.context))

    fun fieldObject(case: FieldObjectValueCase<Value, C>): R = opaque(OpaqueValueCase(case.value, case.context))

    fun indexedList(case: IndexedListValueCase<Value, C>): R = opaque(OpaqueValueCase(case.value, case.context))

    fun xmlElement(case: XmlElementValueCase<XMLValue, C>): R = opaque(OpaqueValueCase(case.value, case.context))
}

sealed class ValueCase<out V : Value, C>(val value: V, val context: C)

class OpaqueValueCase<out V : Value, C>(value: V, context: C) : ValueCase<V, C>(value, context)

class ScalarValueCase<out V : Value, C>(value: V, context: C) : ValueCase<V, C>(value, context)

class TextValueCase<out V : Value, C>(value: V, context: C) : ValueCase<V, C>(value, context)

data class Field<V : Value>(val name: String, val value: V)

data class Item<V : Value>(val index: Int, val value: V)

data class XmlAttribute<V : Value>(val name: String, val value: V)

data class XmlValueChild<V : XMLValue>(val index: Int, val value: V)

class FieldObjectValueCase<out V : Value, C>(
    value: V,
    context: C,
    private val fields: List<Field<Value>>,
    private val rebuilder: (List<Field<Value>>) -> Value,
) : ValueCase<V, C>(value, context) {
    fun fields(): List<Field<Value>> = fields
    fun rebuild(fields: List<Field<Value>>): Value = rebuilder(fields)
}

class IndexedListValueCase<out V : Value, C>(
    value: V,
    context: C,
    private val items: List<Item<Value>>,
    private val rebuilder: (List<Item<Value>>) -> Value,
) : ValueCase<V, C>(value, context) {
    fun items(): List<Item<Value>> = items
    fun rebuild(items: List<Item<Value>>): Value = rebuilder(items)
}

class XmlElementValueCase<out V : XMLValue, C>(
    value: V,
    context: C,
    private val attributes: List<XmlAttribute<StringValue>>,
    private val children: List<XmlValueChild<XMLValue>>,
    private val rebuilder: (List<XmlAttribute<StringValue>>, List<XmlValueChild<XMLValue>>) -> Value,
) : ValueCase<V, C>(value, context) {
    fun attributes(): List<XmlAttribute<StringValue>> = attributes
    fun children(): List<XmlValueChild<XMLValue>> = children
    fun rebuild(attributes: List<XmlAttribute<StringValue>>, children: List<XmlValueChild<XMLValue>>): Value =
        rebuilder(attributes, children)
}
