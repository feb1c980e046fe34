/*
 * Wraps a set of competing examples for the reporter. The first example is compared against the
 * rest.
 */
package io.ralraro.openapi.competing

class CompetingExampleSet(private val examples: Set<StubExample>) {
    val firstKey: String
        get() = examples.first().describe(verbose = true)

    val sortedSourceNames: List<String>
        get() = examples.map { it.source }.sorted()

    /**
     * first() and drop(1) follow the set's iteration order, and an empty set throws.
     */
    val competingInfos: List<CompetingInfo>
        get() = examples.first().competingInfos(examples.drop(1))
}
