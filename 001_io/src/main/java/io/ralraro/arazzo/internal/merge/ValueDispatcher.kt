/*
 * Classifies a Value for Merger by runtime type, calls exactly one callback and returns its
 * result. The checks run in the order ScalarValue, JSONObjectValue, JSONArrayValue, so the first
 * match wins, and any other Value reaches orElse.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

object ValueDispatcher: ShapeDispatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    override fun <R> dispatch(
        value: Value,
        onScalar: (ScalarValue) -> R,
        onObject: (JSONObjectValue) -> R,
        onArray: (JSONArrayValue) -> R,
        orElse: () -> R
    ): R = when(value) {
        is ScalarValue -> onScalar(value)
        is JSONObjectValue -> onObject(value)
        is JSONArrayValue -> onArray(value)
        else -> orElse()
    }

}
