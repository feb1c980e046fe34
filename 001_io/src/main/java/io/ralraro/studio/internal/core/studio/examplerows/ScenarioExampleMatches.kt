/*
 * Pairs one Scenario with its list of ExampleMatch values; the list may be empty.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.Scenario

data class ScenarioExampleMatches(
    val scenario: Scenario,
    val matches: List<ExampleMatch>
)
