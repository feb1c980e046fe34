/*
 * Bundles a resolver with visitor-specific data; withResolver replaces only the resolver and keeps
 * the data.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.core.Resolver

data class PatternVisitorContext<T>(
    val resolver: Resolver,
    val data: T
) {
    fun withResolver(resolver: Resolver) = copy(resolver = resolver)
}
