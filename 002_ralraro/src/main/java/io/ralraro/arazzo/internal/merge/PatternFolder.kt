/*
 * Sorts a Pattern into scalar, JSON object or list kind for the merger, testing ScalarType, then
 * JSONObjectPattern, then ListPattern; any other pattern type takes orElse, which in Merger leads
 * to resolveConflict.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

object PatternFolder: Folder<Pattern, ScalarType, JSONObjectPattern, ListPattern> {
    override fun <R> fold(value: Pattern, onScalar: (ScalarType) -> R, onObject: (JSONObjectPattern) -> R, onArray: (ListPattern) -> R, orElse: () -> R): R {
        return when(value) {
            is ScalarType -> onScalar(value)
            is JSONObjectPattern -> onObject(value)
            is ListPattern -> onArray(value)
            else -> orElse()
        }
    }

}
