package io.ralraro.arazzo.internal.update

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

/**
 * Turns a value tree into plain Kotlin values: objects become maps, arrays lists, scalars their
 * native value (JSON null stays null).
 */
class Mapper(
    override val dispatcher: ValueDispatcher<Any?, Unit> = ValueTypeDispatcher(),
    override val path: PathCursor<Unit> = PathCursor(Unit),
) : ValueResolver<Any?, Unit> {
    /**
     * The value is expected to be an object; anything else gives an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    fun convert(value: Value, cursor: PathCursor<Unit>): Map<String, Any> =
        (resolve(value, cursor) as? Map<String, Any>).orEmpty()

    override fun mapScalar(value: ScalarValue, path: PathCursor<Unit>): Any? = value.toNativeValue()

    override fun mapObject(value: JSONObjectValue, path: PathCursor<Unit>): Any? =
        value.jsonObject.mapValues { (_, item) -> resolve(item, path) }

    override fun mapArray(value: JSONArrayValue, path: PathCursor<Unit>): Any? =
        value.list.map { item -> resolve(item, path) }

    override fun identity(value: Value, path: PathCursor<Unit>): Any? = value.toNativeValue()
}
