/*
 * Holds the Resolver for a visit together with visitor-specific data; withResolver replaces only
 * the resolver.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.Resolver

data class PatternVisitorContext<T>(val resolver: Resolver, val data: T) {
    fun withResolver(resolver: Resolver): PatternVisitorContext<T> {
        return copy(resolver = resolver)
    }
}
