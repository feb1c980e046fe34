/*
 * Visitor over Value trees, generic in result type T and context payload U. visit defaults the
 * path to context and passes itself to handler, so the handler can call back into it. Implementers
 * supply the four type-specific visit methods.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

interface ValueVisitor<T, U> {
    val handler: ValueHandler<T, U>
    val context: ValueVisitorContext<U>

    fun visit(value: Value, path: ValueVisitorContext<U> = context): T = handler.apply(this, value, path)
    fun visitScalar(value: ScalarValue, path: ValueVisitorContext<U>): T
    fun visitObject(value: JSONObjectValue, path: ValueVisitorContext<U>): T
    fun visitArray(value: JSONArrayValue, path: ValueVisitorContext<U>): T
    fun visitOther(value: Value, path: ValueVisitorContext<U>): T
}
