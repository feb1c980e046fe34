package io.ralraro.arazzo.internal.update

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

/**
 * Walks a value: the dispatcher hands each value to the scalar, object, array or identity handler.
 */
interface ValueResolver<T, U> {
    val dispatcher: ValueDispatcher<T, U>
    val path: PathCursor<U>

    fun resolve(value: Value, path: PathCursor<U>): T = dispatcher.dispatch(this, value, path)

    fun mapScalar(value: ScalarValue, path: PathCursor<U>): T
    fun mapObject(value: JSONObjectValue, path: PathCursor<U>): T
    fun mapArray(value: JSONArrayValue, path: PathCursor<U>): T
    fun identity(value: Value, path: PathCursor<U>): T
}
