package io.ralraro.openapi.discriminator

import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

/**
 * True when the request or response body of the scenario is a discriminated pattern
 * (directly or as a list item) that allows more than one discriminator value.
 */
fun hasAmbiguousDiscriminator(scenario: Scenario, resolver: Resolver): Boolean {
    val requestContainsAmbiguous = scenario.httpRequestPattern.body.isAmbiguousDiscriminatorPattern(resolver)
    val responseContainsAmbiguous = scenario.httpResponsePattern.body.isAmbiguousDiscriminatorPattern(resolver)
    return requestContainsAmbiguous || responseContainsAmbiguous
}

private fun Pattern.isAmbiguousDiscriminatorPattern(resolver: Resolver): Boolean {
    return when (val resolvedPattern = resolvedHop(this, resolver)) {
        is AnyPattern -> {
            // Only a pattern with a discriminator and more than one allowed value counts; an
            // AnyPattern without a discriminator is never ambiguous.
            resolvedPattern.isDiscriminatorPresent() && resolvedPattern.hasMultipleDiscriminatorValues()
        }

        is ListPattern -> {
            // Recurse into the item pattern, so nested lists are checked down to the innermost
            // item.
            resolvedPattern.pattern.isAmbiguousDiscriminatorPattern(resolver)
        }

        else -> false
    }
}
