/*
 * Decides recursively whether a pattern can give a value other than null. It checks each
 * alternative of enum, any and anyOf patterns, and resolves deferred patterns one hop at a time.
 * PatternNullability exposes the same check as an object method.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyOfPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.NullValue

// Whether the pattern can produce a value other than null
internal fun Pattern.isNullable(resolver: Resolver): Boolean = when {
    this == NullPattern -> false
    this is ExactValuePattern -> pattern !is NullValue
    this is EnumPattern -> pattern.isNullable(resolver)
    // One alternative able to give a non-null value is enough for the union to count as nullable.
    this is AnyPattern -> pattern.any { it.isNullable(resolver) }
    this is AnyOfPattern -> pattern.any { it.isNullable(resolver) }
    // When withCyclePrevention yields null, the deferred pattern is treated as unable to give a
    // non-null value.
    this is DeferredPattern -> resolver.withCyclePrevention(this, true) { resolvedHop(this, it).isNullable(it) } ?: false
    else -> true
}

internal object PatternNullability {
    fun isNullable(pattern: Pattern, resolver: Resolver): Boolean = pattern.isNullable(resolver)
}
