package io.ralraro.enterprise.runtime.delegation

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

/**
 * A pattern that delegates to another one and can be rebuilt around a new object pattern.
 */
interface DeferredPattern2 : Pattern {
    fun getDelegate(): Pattern

    fun isDeferred(): Boolean = true

    fun toObjectPattern(p: Pattern): Pattern =
        if (p is JSONObjectPattern) p else throw IllegalArgumentException("Expected an object pattern")
}
