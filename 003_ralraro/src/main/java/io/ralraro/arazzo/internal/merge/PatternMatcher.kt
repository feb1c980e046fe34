/*
 * Classifies patterns by type check, in order: ScalarType, then JSONObjectPattern, then
 * ListPattern, each routed to its own callback, and any other pattern to onOther. A pattern that
 * satisfies several checks takes the first.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

object PatternMatcher : KindMatcher<Pattern, ScalarType, JSONObjectPattern, ListPattern> {
    override fun <R> match(
        base: Pattern,
        onScalar: (ScalarType) -> R,
        onObject: (JSONObjectPattern) -> R,
        onArray: (ListPattern) -> R,
        onOther: () -> R
    ): R =
        when (base) {
            is ScalarType -> onScalar(base)
            is JSONObjectPattern -> onObject(base)
            is ListPattern -> onArray(base)
            else -> onOther()
        }

}
