/*
 * Picks the visitor method for a value by its runtime type, passing the visitor and context
 * through unchanged, so the result of type T comes straight from that method.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class TypeDispatcher<T, U>: ValueHandler<T, U> {
    override fun apply(visitor: ValueVisitor<T, U>, value: Value, context: ValueVisitorContext<U>): T {
        return when (value) {
            is ScalarValue -> dispatchScalar(visitor, value, context)
            is JSONObjectValue -> dispatchObject(visitor, value, context)
            is JSONArrayValue -> dispatchArray(visitor, value, context)
            else -> {
                // Any other Value subtype is logged and left to visitOther: PathReader and
                // PathRemover raise an error there, while ValueMapper returns the value unchanged.
                logger.debug("Treating ${value::class.simpleName} as generic value")
                visitor.visitOther(value, context)
            }
        }
    }

    private fun dispatchScalar(visitor: ValueVisitor<T, U>, value: ScalarValue, context: ValueVisitorContext<U>): T {
        return visitor.visitScalar(value, context)
    }

    private fun dispatchObject(visitor: ValueVisitor<T, U>, value: JSONObjectValue, context: ValueVisitorContext<U>): T {
        return visitor.visitObject(value, context)
    }

    private fun dispatchArray(visitor: ValueVisitor<T, U>, value: JSONArrayValue, context: ValueVisitorContext<U>): T {
        return visitor.visitArray(value, context)
    }
}
