/*
 * Runs GraphQL contract tests as a JUnit test factory, yielding one dynamic test per contract test
 * generated from each GraphQL specification found through the settings. Settings come from a
 * thread-local holder and are copied when a runner is built, so callers set them before
 * constructing it. The factory initialises the lifecycle and then parses every specification up
 * front, registering each with the reporter and pairing its feature with a host and port. Tests
 * are then generated lazily from those pairs. Each test runs against its service, records its
 * result in the shared reporter, and then asserts success.
 */
package io.ralraro.graphql.report

import io.ralraro.core.Feature
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.graphql.field.generateContractTests
import io.ralraro.graphql.files.reporting.GraphQLReporter
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.ContractTest
import io.ralraro.test.ResultAssert
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class GraphQLContractTestRunner {
    companion object {
        /**
         * Per-thread settings that callers can replace before creating a runner; the runner's
         * settings property copies them once at construction, so later changes do not affect an
         * existing instance.
         */
        val settingsHolder: ThreadLocal<GraphQLTestSettings> = ThreadLocal.withInitial(::defaultSettings)

        private fun defaultSettings(): GraphQLTestSettings = GraphQLTestSettings()
    }

    private fun createDynamicTest(path: String, contractTest: ContractTest, config: GraphQLFeatureExecutionConfig): DynamicTest {
        // Taken when the test is built, not when it runs, so the recorded duration also covers any
        // time the test waits before JUnit executes it.
        val startedAt = System.currentTimeMillis()
        // Describe the test in GraphQL terms rather than HTTP ones
        val displayName = contractTest.testDescription()
            .replace("REQUEST.BODY.", "REQUEST.ARGUMENTS.")
            .replace("POST /graphql -> 4xx", "")

        return DynamicTest.dynamicTest(displayName) {
            // Because the licence check sits inside the test body, any exception it throws fails
            // only this test rather than the whole factory.
            LicenseResolver.utilize(
                licensedProduct = LicensedProduct.ENTERPRISE,
                ralraroFeature = RalraroFeature.TEST,
                ralraroProtocols = listOf(RalraroProtocol.GRAPHQL),
                tags = emptySet(),
            )
            val baseURL = "http://${config.host}:${config.port}"
            // The base URL has no path, so each contract test supplies its own request path
            // against the configured host and port.
            val (result, request, response) = contractTest.runTest(baseURL, timeout = 30_000)
            // The result is recorded before the assertion, so failing tests still appear in the
            // report.
            reporter.addTestResult(
                GraphQLTestResultRecord.createRecord(
                    duration = System.currentTimeMillis() - startedAt,
                    graphQLResult = result,
                    testName = displayName,
                    specification = path,
                    request = request,
                    response = response,
                    testType = "ContractTest",
                )
            )
            ResultAssert.assertThat(result).isSuccess()
        }
    }

    val settings = GraphQLTestSettings(settingsHolder)
    val reporter = GraphQLReporter(settings.ralraroConfig)
    private var startTime = 0L

    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC, settings.ralraroConfig)

        val contractPaths = settings.resolveContractPaths()
        // With no usable specification, a single failing test named initializationError is
        // returned so that JUnit reports an error instead of silently running zero tests.
        if (contractPaths.isEmpty()) return Stream.of(DynamicTest.dynamicTest("initializationError", ::failNoValidSpec))

        // Runs eagerly: every specification is parsed and registered with the reporter before any
        // test exists, so a parse error aborts the whole factory.
        val featureConfigs = contractPaths.associateWith { contractPathData ->
            val specification = GraphQLSpecification.parseFile(contractPathData.path)
            val feature = specification.toFeature(config = settings.ralraroConfig)
            val host = settings.hostFor(contractPathData.path)
            val port = settings.portFor(contractPathData.path)
            reporter.addSpecifications(listOf(specification))
            GraphQLFeatureExecutionConfig(feature, host, port)
        }
        startTime = System.currentTimeMillis()

        // The sequence is lazy, so contract tests for each specification are generated only as
        // JUnit pulls dynamic tests from the stream.
        return featureConfigs.entries.asSequence()
            .flatMap { (contractPathData, config) ->
                generateContractTests(config.feature).map { contractTest ->
                    createDynamicTest(contractPathData.path, contractTest, config)
                }
            }
            .asStream()
    }

    private fun failNoValidSpec() {
        throw Exception("No valid graphQL test specification found in Ralraro configuration file.")
    }

    private data class GraphQLFeatureExecutionConfig(
        val feature: Feature,
        val host: String,
        val port: Int,
    )
}
