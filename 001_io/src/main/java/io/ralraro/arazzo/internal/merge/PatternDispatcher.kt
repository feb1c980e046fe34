/*
 * Classifies a Pattern for Merger by runtime type, calls exactly one callback and returns its
 * result. The checks run in the order ScalarType, JSONObjectPattern, ListPattern, so a pattern
 * matching several takes the first branch, and anything else reaches orElse.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

object PatternDispatcher: ShapeDispatcher<Pattern, ScalarType, JSONObjectPattern, ListPattern> {
    override fun <R> dispatch(
        value: Pattern,
        onScalar: (ScalarType) -> R,
        onObject: (JSONObjectPattern) -> R,
        onArray: (ListPattern) -> R,
        orElse: () -> R
    ): R = when(value) {
        is ScalarType -> onScalar(value)
        is JSONObjectPattern -> onObject(value)
        is ListPattern -> onArray(value)
        else -> orElse()
    }
}
