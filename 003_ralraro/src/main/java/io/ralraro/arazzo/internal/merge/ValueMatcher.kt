/*
 * Classifies values by type check, in order: ScalarValue, then JSONObjectValue, then
 * JSONArrayValue, each routed to its own callback, and any other value to onOther. A value that
 * satisfies several checks takes the first.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

object ValueMatcher : KindMatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    override fun <R> match(
        base: Value,
        onScalar: (ScalarValue) -> R,
        onObject: (JSONObjectValue) -> R,
        onArray: (JSONArrayValue) -> R,
        onOther: () -> R
    ): R =
        when (base) {
            is ScalarValue -> onScalar(base)
            is JSONObjectValue -> onObject(base)
            is JSONArrayValue -> onArray(base)
            else -> onOther()
        }
}
