// Stand-in for the missing shared library: io.ralraro.core.examples.server.ScenarioFilter (written from its callers).
package io.ralraro.core.examples.server

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.filters.ScenarioMetadataFilter

/**
 * Which scenarios examples are made for: those whose name contains [filterName] (when given), whose
 * name does not contain [filterNotName] (when given), and that satisfy the [filter] expression.
 */
class ScenarioFilter(
    val filterName: String? = "",
    val filterNotName: String? = "",
    val filter: String? = "",
) {
    private val metadataFilter = ScenarioMetadataFilter.from(filter)

    fun filter(scenarios: List<Scenario>): List<Scenario> = scenarios.filter { matches(it) }

    fun filter(feature: Feature): Feature = feature.copy(scenarios = filter(feature.scenarios))

    fun matches(scenario: Scenario): Boolean {
        val name = scenario.testDescription()
        if (!filterName.isNullOrBlank() && !name.contains(filterName)) return false
        if (!filterNotName.isNullOrBlank() && name.contains(filterNotName)) return false
        return metadataFilter.isSatisfiedBy(scenario)
    }
}
