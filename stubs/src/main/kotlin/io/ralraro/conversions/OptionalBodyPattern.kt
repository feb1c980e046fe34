// Stand-in for the missing shared library: io.ralraro.conversions.OptionalBodyPattern (written from its callers).
package io.ralraro.conversions

import io.ralraro.core.NoBodyPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.Pattern

/** A request body that may be left out: the body pattern, or no body at all. */
data class OptionalBodyPattern(override val pattern: AnyPattern) : Pattern by pattern {
    companion object {
        fun fromPattern(bodyPattern: Pattern): OptionalBodyPattern =
            OptionalBodyPattern(AnyPattern(listOf(NoBodyPattern, bodyPattern), typeAlias = bodyPattern.typeAlias))
    }
}
