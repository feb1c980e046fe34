/*
 * Converts a feature's inline named stubs and its file-loaded stubs into `StubExample`s, attaching
 * to each the scenario matched in mock mode. It also defines the "REQUEST."-prefixed partition
 * labels used for keys, and groups examples that share a key into conflicts.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.support.displayPath
import io.ralraro.openapi.support.headersSection
import io.ralraro.openapi.support.pathSection
import io.ralraro.openapi.support.querySection

internal val bodyPrefix: String get() = "BODY".requestPrefixed
internal val queryPrefix: String get() = querySection().requestPrefixed
internal val headerPrefix: String get() = headersSection().requestPrefixed
val pathPrefix: String get() = pathSection().requestPrefixed
/**
 * For example, "BODY" becomes "REQUEST.BODY"; the prefix getters rebuild the string on each
 * access.
 */
private val String.requestPrefixed: String get() = "REQUEST.$this"

fun Pair<Feature, List<ScenarioStub>>.toStubExamples(): List<StubExample> {
    val feature = this.first
    val inlineNamed = feature.inlineNamedStubs.map {
        val source = "example named '${it.name}' in spec '${feature.name}'"
        // An example counts as transient whenever its stub carries a stub token.
        StubExample(source = source, request = it.stub.request, scenario = feature.findScenario(it.stub), isTransient = it.stub.stubToken != null)
    }
    val fileExamples = second.map { stub ->
        val source = "example in file '${stub.filePath.displayPath()}'"
        StubExample(source = source, request = stub.request, scenario = feature.findScenario(stub), isTransient = stub.stubToken != null)
    }
    // Sorting by source text gives a stable order regardless of whether an example is inline or
    // from a file.
    return (inlineNamed + fileExamples).sortedBy { it.source }
}

private fun Feature.findScenario(stub: ScenarioStub): Scenario? {
    // Match with the resolver switched to mock mode
    return this.identifierMatchingScenario(stub.requestElsePartialRequest()) { resolver -> resolver.copy(mockMode = true) }
}

/**
 * Only keys shared by more than one example are kept, and each group is sorted by source.
 */
fun <K> List<StubExample>.groupConflicts(keyOf: (StubExample) -> K): Map<K, List<StubExample>> =
    groupBy(keyOf)
        .filterValues { it.size > 1 }
        .mapValues { (_, competing) -> competing.sortedBy { it.source } }
