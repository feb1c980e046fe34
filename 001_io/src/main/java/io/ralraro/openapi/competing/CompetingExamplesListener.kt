package io.ralraro.openapi.competing

// Program class missing from the parts: io.ralraro.openapi.competing.CompetingExamplesListener (written
// from its callers).
import io.ralraro.core.Feature
import io.ralraro.core.lifecycle.AfterLoadingStaticExamples
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub

/**
 * Looks through the examples loaded for each specification for requests that more than one example
 * would answer, and reports them; when [failOnCompetition] is set, competing examples are an error.
 * Transient examples are left out, since each answers once.
 */
class CompetingExamplesListener(private val failOnCompetition: Boolean) : AfterLoadingStaticExamples {
    override fun call(examples: List<Pair<Feature, List<ScenarioStub>>>) {
        val found = examples.mapNotNull { pair ->
            val sets = competingSets(pair.toStubExamples().filterNot { it.isTransient })
            if (sets.isEmpty()) null else pair.first to sets
        }
        found.forEach { (feature, sets) -> CompetingExampleReporter(feature.path.ifBlank { feature.name }).report(sets) }
        if (failOnCompetition && found.isNotEmpty()) {
            throw ContractException("Competing examples were found in ${found.joinToString { it.first.path.ifBlank { it.first.name } }}")
        }
    }

    private fun competingSets(examples: List<StubExample>): List<CompetingExampleSet> =
        examples.groupConflicts { it.request.method }.values.flatMap { sameOperation ->
            val remaining = sameOperation.toMutableList()
            val sets = mutableListOf<CompetingExampleSet>()
            while (remaining.isNotEmpty()) {
                val first = remaining.removeAt(0)
                val competing = remaining.filter { first.matches(it) }
                remaining.removeAll(competing)
                if (competing.isNotEmpty()) sets.add(CompetingExampleSet((listOf(first) + competing).toSet()))
            }
            sets
        }
}
