/*
 * Marks a pattern that wraps another pattern, exposed as its delegate.
 */
package io.ralraro.arazzo.internal.branch

import io.ralraro.core.pattern.Pattern

interface DelegatingPattern : Pattern {
    val delegate: Pattern
}
