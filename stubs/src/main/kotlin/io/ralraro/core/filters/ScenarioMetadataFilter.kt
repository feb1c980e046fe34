// Stand-in for the missing shared library: io.ralraro.core.filters.ScenarioMetadataFilter (written from its callers).
package io.ralraro.core.filters

import io.ralraro.core.Scenario

fun Scenario.toScenarioMetadata(): ScenarioMetadata = ScenarioMetadata(
    method = method,
    path = path,
    statusCode = status,
    header = httpRequestPattern.headersPattern.pattern.keys,
    query = httpRequestPattern.httpQueryParamPattern.queryPatterns.keys,
    exampleName = exampleName.orEmpty(),
)

/** Selects scenarios with a filter expression (see [FilterExpression]); a blank expression selects all. */
class ScenarioMetadataFilter(private val expression: FilterExpression = FilterExpression.Always) {
    fun isSatisfiedBy(metadata: ScenarioMetadata): Boolean = expression.isSatisfiedBy(metadata)

    fun isSatisfiedBy(scenario: Scenario): Boolean = isSatisfiedBy(scenario.toScenarioMetadata())

    companion object {
        fun from(filterExpression: String?): ScenarioMetadataFilter = ScenarioMetadataFilter(FilterExpression.parse(filterExpression))

        fun <T : Scenario> filterUsing(items: Sequence<T>, filter: ScenarioMetadataFilter): Sequence<T> =
            items.filter { filter.isSatisfiedBy(it) }
    }
}
