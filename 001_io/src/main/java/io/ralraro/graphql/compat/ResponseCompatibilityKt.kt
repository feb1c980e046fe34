/*
 * Builds every concrete HTTP response a scenario's response pattern can produce. It expands the
 * header and body patterns into variants, then pairs each header variant with each body variant
 * under the pattern's status.
 */
package io.ralraro.graphql.compat

import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Row

private fun generateResponses(scenario: Scenario): List<HttpResponse> {
    val responsePattern = scenario.httpResponsePattern
    val resolver = scenario.resolver

    // If the headers yield no variants, a single empty HttpHeadersPattern stands in. Without it,
    // the flatMap below would return no responses at all.
    val baseHeadersPattern = responsePattern.headersPattern
        .newBasedOn(Row(), resolver)
        .ifEmpty { sequenceOf(HasValue(HttpHeadersPattern())) }
        .toList()
        .map { it.value }

    val baseBodyPattern = responsePattern.body
        .newBasedOn(Row(), resolver)
        .toList()
        .map { it.value }

    // Forms a cross product: 2 header variants and 3 body variants give 6 responses.
    return baseHeadersPattern.flatMap { headersPattern ->
        baseBodyPattern.map { bodyPattern ->
            HttpResponse(
                status = responsePattern.status,
                headers = headersPattern.generate(resolver),
                body = bodyPattern.generate(resolver)
            )
        }
    }
}

fun scenarioResponses(scenario: Scenario): List<HttpResponse> {
    return generateResponses(scenario)
}
