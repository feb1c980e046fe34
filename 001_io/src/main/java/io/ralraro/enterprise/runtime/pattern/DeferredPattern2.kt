package io.ralraro.enterprise.runtime.pattern

import io.ralraro.core.pattern.Pattern

/**
 * A pattern that stands for another one (its delegate) and can be rebuilt around a new delegate.
 */
interface DeferredPattern2 : Pattern {
    fun delegate(): Pattern

    fun isDeferred(): Boolean = true

    fun withDelegate(delegate: Pattern): DeferredPattern2
}
