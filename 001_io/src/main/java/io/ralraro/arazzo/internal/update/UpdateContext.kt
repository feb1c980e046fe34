/*
 * Bundles the pointer segments still to be walked with the value to write there; ValueUpdater
 * consumes the iterator one segment per level, so each context is single-use.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.conversion.PeekingIterator
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.peekingIterator
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

data class UpdateContext(
    val path: PeekingIterator<PointerSegment>,
    val value: Value
) {
    companion object {
        /**
         * With no segments, ValueUpdater returns NullValue at once.
         */
        fun empty() = UpdateContext(listOf<PointerSegment>().iterator().peekingIterator(), NullValue)
    }
}
