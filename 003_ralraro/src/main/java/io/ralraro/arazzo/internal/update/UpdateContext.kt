/*
 * Pairs the path segments still to consume with the value to place where they end.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.path.Peekable
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.arazzo.internal.path.asPeekable
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

internal data class UpdateContext(val path: Peekable<PathSegment>, val value: Value) {
    companion object {
        /**
         * An empty path with NullValue, used only as NodeMapper's default context.
         */
        fun emptyContext() = UpdateContext(path = emptyList<PathSegment>().iterator().asPeekable(), value = NullValue)
    }
}
