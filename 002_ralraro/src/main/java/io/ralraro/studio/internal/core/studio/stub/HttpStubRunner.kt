/*
 * Builds, stops and addresses an HTTP stub server for the studio's mock runner, on top of
 * StubRunner. createStub loads contracts from the StubConfig and collects load failures and
 * failing inline examples. It sends them as one error message on a background coroutine, then
 * builds the HttpStub from the successfully loaded features on the configured port. stop closes
 * that stub, and baseUrl is derived from the same port.
 */
package io.ralraro.studio.internal.core.studio.stub

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.core.Feature
import io.ralraro.core.pattern.HasFailure
import io.ralraro.stub.FeatureStubsResult
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import io.ralraro.studio.internal.core.studio.watcher.mock.StubConfig
import io.ralraro.studio.internal.core.studio.watcher.mock.support.StubRequestSource
import io.ralraro.studio.internal.core.studio.watcher.mock.support.StudioNotifier
import io.ralraro.studio.internal.core.studio.watcher.FileWatcher
import io.ralraro.studio.internal.core.studio.watcher.Message2
import io.ralraro.studio.internal.core.studio.watcher.MessageLevel
import io.ralraro.studio.internal.core.studio.watcher.MessageSender
import io.ralraro.studio.internal.core.studio.watcher.ResultCache

import kotlinx.coroutines.launch

class HttpStubRunner(
    name: String,
    settings: StubConfig,
    notifier: StudioNotifier,
    source: StubRequestSource,
    sender: MessageSender,
    cache: ResultCache,
    watcher: FileWatcher,
    prefix: String,
    private val stubName: String,
    private val configFilePath: String
) : StubRunner<HttpStub>(name, settings, notifier, prefix, sender, source, cache, watcher) {

    override fun createStub(): HttpStub {
        val stubResults = (settings as StubConfig).loadContracts().stubResults()
        // reportFailures only launches a coroutine, so startup does not wait for the message; a
        // message is sent even when the list is empty, carrying an empty JSON array.
        reportFailures(collectFailures(stubResults))
        val specs = (settings as StubConfig).loadContracts().features()
        // Failed results are left out here, so only features that loaded become expectations, each
        // paired with its scenario stubs.
        val stubData = stubResults.filterIsInstance<FeatureStubsResult.Success>().map { Pair(it.feature, it.scenarioStubs) }
        val dict = contractInfoToHttpExpectations(stubData)
        val port = (settings as StubConfig).port
        val contractStubInfos = listOf(stubListener())

        val stub = HttpStub(
            specs,
            dict,
            "0.0.0.0",
            port,
            ralraroConfigSource = RalraroConfigSource.fromPath(configFilePath),
            gitHubWebHookParam = contractStubInfos,
            stubName = stubName,
        )

        stub.printStartupMessage()
        return stub
    }

    override fun stop(stub: HttpStub) {
        stub.close()
    }

    override fun baseUrl(): String {
        // Uses the same port as createStub, so the URL matches the running stub.
        return "http://0.0.0.0:${(settings as StubConfig).port}"
    }

    // Load failures plus failures found in the inline examples of successfully loaded specs
    private fun collectFailures(results: List<FeatureStubsResult>): List<FeatureStubsResult.Failure> {
        val failureResults = results.filterIsInstance<FeatureStubsResult.Failure>()

        // toSet keeps each distinct report string once: if two features' inline examples give the
        // same report, only one Failure is produced.
        val stubFailures = results.asSequence()
            .filterIsInstance<FeatureStubsResult.Success>()
            .map(::extractFeature)
            .flatMap(::inlineExamples)
            .filterIsInstance<HasFailure>()
            .map(::failureMessage)
            .toSet()
            .map { FeatureStubsResult.Failure("", it) }

        // Load failures come first, followed by the inline-example failures.
        return failureResults + stubFailures
    }

    private fun extractFeature(success: FeatureStubsResult.Success): Feature = success.feature

    private fun inlineExamples(feature: Feature) = feature.loadInlineExamplesAsStub()

    private fun failureMessage(stubFailure: HasFailure): String = stubFailure.failure.reportString()

    private fun reportFailures(failures: List<FeatureStubsResult.Failure>) {
        // The failure list is serialized to a JSON array with a new ObjectMapper and sent on this
        // runner's channel under the MOCK tag.
        backgroundScope().launch {
            messageSender().send(
                channel(),
                Message2(
                    "MOCK",
                    MessageLevel.ERROR,
                    ObjectMapper().writeValueAsString(failures),
                ),
            )
        }
    }
}
