/*
 * A pattern that can turn itself into a Request using a resolver.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

interface RequestPattern : Pattern {
    fun toRequest(resolver: Resolver): Request
}
