/*
 * Serves stateful stub responses by sending each request to an ExampleBuilder, chosen by the path
 * of the feature that matches the request. One builder per feature path is created at
 * construction. Each is seeded with that path's 2xx stubs that contain no special expressions,
 * with any partial examples filled in from the contract's patterns. Expectations added later pass
 * the same filter before reaching their path's builder. Requests whose feature path has no builder
 * go to a shared default builder, which is built lazily on first use.
 */
package io.ralraro.openapi.examples2

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.log.logger
import io.ralraro.enterprise.expression.SpecialExpressionScanner
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.example.fix.ensureJsonBody
import io.ralraro.openapi.json.JsonValueAdapter
import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubHandler
import io.ralraro.stub.HttpStubHandlerContext
import io.ralraro.stub.HttpStubHandlers
import io.ralraro.stub.StubbedResponseResult

internal class StatefulHandler(
    context: HttpStubHandlerContext,
) : HttpStubHandler.Stateful {

    /**
     * Keyed by feature path and built in the constructor, so the context's features and raw stubs
     * are read once, at creation.
     */
    private val handlersByPath: Map<String, ExampleBuilder> = createHandlers(context)

    /**
     * Built only when some request finds no path-specific builder.
     */
    private val lazyDefaultHandler by lazy {
        createDefaultHandler(context)
    }

    private val defaultHandler: ExampleBuilder
        get() = lazyDefaultHandler

    override fun serveStubResponse(
        baseUrl: String,
        urlPath: String,
        defaultBaseUrl: String,
        features: List<Feature>,
        httpRequest: HttpRequest,
    ): StubbedResponseResult {
        val handler = findHandler(features, httpRequest)
        return handler.serve(httpRequest, handler.fallback)
    }

    override fun addExpectation(
        stub: ScenarioStub,
        expectations: List<HttpStubData>,
    ) {
        // Only the first expectation per contract path is kept, and paths without a builder are
        // dropped. Seedability is judged on each expectation's own scenarioStub, while the stub
        // passed in is what gets resolved and added. For example, expectations for /a, /a and /b
        // give at most two additions.
        expectations
            .distinctBy { it.contractPath }
            .filter { it.scenarioStub?.let { isSeedable(it) } ?: false }
            .forEach { data ->
                handlersByPath[data.contractPath]?.addExpectation(resolvePartial(stub, data))
            }
    }

    // Falls back to the first feature, then to the default handler when no contract path matches
    private fun findHandler(features: List<Feature>, httpRequest: HttpRequest): ExampleBuilder {
        val feature =
            features.find { feature ->
                HttpStubHandlers.featureMatchesRequest(feature, httpRequest)
            } ?: features.firstOrNull()
        // A feature whose path has no builder also ends up on the default builder.
        return feature?.path?.let { path -> handlersByPath[path] } ?: defaultHandler
    }

    private fun createHandlers(context: HttpStubHandlerContext): Map<String, ExampleBuilder> {
        // Grouping by contract path lets seeds line up with features whose path equals the same
        // key.
        val stubsByPath: Map<String, List<HttpStubData>> = context.rawHttpStubs.groupBy { it.contractPath }

        val seedsByPath: Map<String, List<ScenarioStub>> =
            stubsByPath.mapValues { (_, stubs) ->
                stubs
                    .filter { it.scenarioStub?.let(::isSeedable) ?: false }
                    .mapNotNull { it.scenarioStub?.let { stub -> resolvePartial(stub, it) } }
            }

        val featuresByPath: Map<String, List<Feature>> = context.features.groupBy { it.path }

        // A feature path with no seeds gets an empty list, and stub paths with no matching feature
        // are ignored.
        return featuresByPath.mapValues { (path, features) ->
            ExampleBuilder(
                features = features,
                initialExpectations = seedsByPath[path] ?: emptyList(),
                sourceRalraroConfig = context.ralraroConfigSource,
            )
        }
    }

    // Only 2xx examples without special expressions may seed the stateful mock
    private fun isSeedable(stub: ScenarioStub): Boolean {
        val status = stub.responseStatus()
        // A null status is rejected along with anything outside 200..299, so 201 passes while 404
        // is skipped.
        if (status == null || status !in 200..299) {
            logger.debug("WARNING: Skipping stateful-mock seeding for ${stub.nameOrFileName} because its response status is $status, not a 2xx status.")
            return false
        }

        val body = stub.ensureJsonBody()
        // Any special expression found in the response body makes the stub unseedable.
        val expressions = SpecialExpressionScanner(JsonValueAdapter(), true).scan(body.rawJsonData)
        if (expressions.isEmpty()) return true

        // Expression kinds become readable labels with duplicates removed, so a kind named FOO_BAR
        // is logged as foo bar.
        val signatures = expressions.map { it.kind.name.lowercase().replace('_', ' ') }.distinct().joinToString()
        logger.debug("WARNING: Skipping stateful-mock seeding for ${stub.nameOrFileName} because it contains special expressions: $signatures")
        return false
    }

    private fun resolvePartial(stub: ScenarioStub, data: HttpStubData): ScenarioStub {
        // A stub with a token only triggers a warning here and is still processed like any other
        // stub.
        if (stub.stubToken != null) {
            logger.debug("WARNING: Transient examples cannot be used with stateful-mock, treating ${stub.nameOrFileName ?: "example"} as a regular example")
        }

        // A stub without a partial is returned as is. Otherwise its request and response are
        // completed from the contract patterns and resolver, and partial is cleared.
        val partial = stub.partial ?: return stub

        return stub.copy(
            request = data.requestType.fillInTheBlanks(partial.request, data.resolver),
            response = data.responsePattern.fillInTheBlanks(partial.response, data.resolver),
            partial = null,
        )
    }

    private fun createDefaultHandler(context: HttpStubHandlerContext): ExampleBuilder {
        // Initial expectations are omitted here, so ExampleBuilder's default for them applies.
        return ExampleBuilder(
            features = emptyList(),
            sourceRalraroConfig = context.ralraroConfigSource,
        )
    }
}
