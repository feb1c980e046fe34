/*
 * Sorts a Value into ScalarValue, JSONObjectValue or JSONArrayValue kind in the same test order as
 * PatternFolder, so a Merger over values can reuse the same merge logic; any other value goes to
 * orElse.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

object ValueFolder: Folder<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    override fun <R> fold(value: Value, onScalar: (ScalarValue) -> R, onObject: (JSONObjectValue) -> R, onArray: (JSONArrayValue) -> R, orElse: () -> R): R {
        return when(value) {
            is ScalarValue -> onScalar(value)
            is JSONObjectValue -> onObject(value)
            is JSONArrayValue -> onArray(value)
            else -> orElse()
        }
    }
}
