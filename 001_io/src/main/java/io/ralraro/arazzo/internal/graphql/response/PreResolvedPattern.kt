package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

/**
 * A pattern that already knows the request it stands for, so request building takes that request
 * instead of walking the pattern.
 */
interface PreResolvedPattern : Pattern {
    fun toRequest(resolver: Resolver): Request
}
