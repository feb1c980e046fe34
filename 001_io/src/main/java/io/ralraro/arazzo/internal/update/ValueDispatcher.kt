package io.ralraro.arazzo.internal.update

import io.ralraro.core.value.Value

/**
 * Picks the resolver handler for a value.
 */
interface ValueDispatcher<T, U> {
    fun dispatch(resolver: ValueResolver<T, U>, value: Value, path: PathCursor<U>): T
}
