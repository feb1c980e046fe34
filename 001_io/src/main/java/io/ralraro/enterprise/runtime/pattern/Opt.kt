package io.ralraro.enterprise.runtime.pattern

import io.ralraro.core.pattern.Pattern

/**
 * A pattern that marks its wrapped pattern as optional; unwrap() gives the wrapped pattern.
 */
interface Opt : Pattern {
    fun unwrap(): Pattern
}
