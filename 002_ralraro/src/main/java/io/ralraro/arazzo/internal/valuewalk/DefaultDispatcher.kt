/*
 * Routes a value to the visitor method that matches its kind; scalars, objects and arrays each get
 * their own visit.
 */
package io.ralraro.arazzo.internal.valuewalk

import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class DefaultDispatcher<T, U> : ValueDispatcher<T, U> {
    override fun dispatch(visitor: StepOperation<T, U>, value: Value, path: PathCursor<U>): T {
        return when (value) {
            is ScalarValue -> visitor.visitScalar(value, path)
            is JSONObjectValue -> visitor.visitObject(value, path)
            is JSONArrayValue -> visitor.visitArray(value, path)
            else -> {
                // Any other Value subtype is logged at debug level and handed to the generic
                // visitValue fallback.
                logger.debug("Treating ${value::class.simpleName} as generic value")
                visitor.visitValue(value, path)
            }
        }
    }
}
