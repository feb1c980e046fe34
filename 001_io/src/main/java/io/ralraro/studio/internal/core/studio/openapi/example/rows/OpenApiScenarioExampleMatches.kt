package io.ralraro.studio.internal.core.studio.openapi.example.rows

import io.ralraro.core.Scenario

/**
 * Pairs one scenario with every example match found for it.
 */
data class OpenApiScenarioExampleMatches(
    val scenario: Scenario,
    val matches: List<ExampleMatch>
)
