/*
 * Supplies the values and patterns for references that TemplateResolver resolves.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

interface ValueResolver {
    fun resolveValue(expr: String): Value

    fun resolvePattern(expr: String): Pattern
}
