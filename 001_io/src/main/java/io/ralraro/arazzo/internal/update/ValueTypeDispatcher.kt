/*
 * Routes a value to the resolver's matching method based on its runtime type. Scalars go to
 * mapScalar, objects to mapObject and arrays to mapArray. Any other value type is logged at debug
 * level and passed to identity. The dispatcher keeps no state, and its type parameters simply
 * carry the resolver's result and path types through.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueTypeDispatcher<T, U> : ValueDispatcher<T, U> {
    override fun dispatch(resolver: ValueResolver<T, U>, value: Value, path: PathCursor<U>): T {
        return when (value) {
            is ScalarValue -> visitScalar(resolver, value, path)
            is JSONObjectValue -> visitObject(resolver, value, path)
            is JSONArrayValue -> visitArray(resolver, value, path)
            else -> {
                // The result of identity decides what happens next. The path reader and remover
                // both throw here, while the default mapper returns the value unchanged.
                logger.debug("Treating ${value::class.simpleName} as generic value")
                resolver.identity(value, path)
            }
        }
    }

    private fun visitScalar(resolver: ValueResolver<T, U>, value: ScalarValue, path: PathCursor<U>): T = resolver.mapScalar(value, path)
    private fun visitObject(resolver: ValueResolver<T, U>, value: JSONObjectValue, path: PathCursor<U>): T = resolver.mapObject(value, path)
    private fun visitArray(resolver: ValueResolver<T, U>, value: JSONArrayValue, path: PathCursor<U>): T = resolver.mapArray(value, path)
}
