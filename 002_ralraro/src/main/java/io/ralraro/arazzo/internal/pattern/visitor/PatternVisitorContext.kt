/*
 * Immutable pair of a Resolver holding the lookup path and visitor-specific data. copyWith and
 * withResolver return new instances and leave the original untouched.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.core.Resolver

data class PatternVisitorContext<T>(
    val resolver: Resolver,
    val data: T,
) {
    fun copyWith(resolver: Resolver = this.resolver, data: T = this.data): PatternVisitorContext<T> =
        PatternVisitorContext(
            resolver = resolver,
            data = data
        )

    fun withResolver(resolver: Resolver): PatternVisitorContext<T> = copyWith(resolver = resolver)
}
