/*
 * Turns the proto contract specs listed in the configuration into JUnit 5 dynamic tests that call
 * a running gRPC service. The test factory initializes the lifecycle and writes a descriptor set
 * per spec. It then compiles each spec with its resolved host, port and timeout, and expands the
 * contracts into per-scenario configs. Before handing JUnit the stream of tests, it checks that
 * every distinct endpoint accepts a TCP connection. When JUnit runs a test, it executes its
 * scenario, appends a record to the shared result list and then asserts success.
 */
package io.ralraro.grpc.junit

import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.command.config.GrpcTestConfig
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.model.GrpcScenarioExecutionResult
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.grpc.support.GrpcUtils
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.ResultAssert
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.stream.Stream
import kotlin.streams.asStream
import kotlin.system.exitProcess
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class RalraroGrpcContractTestInternal {
    /**
     * Settings are built from the companion's thread-local holder, which gives each thread a
     * default GrpcTestSettings on first access.
     */
    internal val settings: GrpcTestSettings = GrpcTestSettings(settingsStaging)
    val ralraroConfig = settings.ralraroConfig

    /**
     * Filled by executeAndRecordResult, one entry per executed dynamic test.
     */
    val testResultRecords: MutableList<GrpcTestResultRecord> = mutableListOf()
    /**
     * Collects the .pb paths written by generateDescriptorSets; this class only appends to it.
     */
    val tempDescriptorSetFiles: MutableList<String> = mutableListOf()

    private data class GrpcFeatureExecutionConfig(
        val scenario: GrpcScenario,
        val host: String,
        val port: Int,
        val requestTimeout: Long?
    )

    private data class HostAndPort(val host: String, val port: Int)

    /**
     * Set once in grpcContractTests, after the connectivity check and just before the test stream
     * is returned.
     */
    var startTime = 0L
    /**
     * Each collectScenarioConfigs call clears this and refills it with the loaded specs, in
     * configuration order.
     */
    val specifications = mutableListOf<ProtoSpec>()

    @TestFactory
    fun grpcContractTests(): Stream<DynamicTest> {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC, ralraroConfig)

        val specs = settings.getGrpcTestSpecPaths()

        if (specs.isEmpty()) {
            GrpcUtils.logWarning("No 'test'/'provides' key found in the ralraro configuration file. Please provide one.")
            // exitProcess ends the whole JVM with status 1 rather than failing a single test.
            exitProcess(1)
        }

        generateDescriptorSets(specs)
        val allScenarios = collectScenarioConfigs(specs)

        // The scenario sequence is lazy and is walked twice, here and by mapIndexed below, so each
        // spec's toContract conversion runs once per walk.
        verifyServicesRunning(allScenarios)
        startTime = System.currentTimeMillis()
        // The index counts across all specs. Two specs with 3 and 2 scenarios are numbered 1 to 5
        // in the log.
        return allScenarios.mapIndexed { index, scenario ->
            createDynamicTest(this, index, scenario)
        }.asStream()
    }

    private fun verifyServicesRunning(sequence: Sequence<GrpcFeatureExecutionConfig>) {
        // Mapping to HostAndPort and then to a set probes each endpoint once, however many
        // scenarios share it. The first unreachable endpoint throws, and no tests are produced.
        sequence.map(::toHostAndPort).toSet().forEach { (host, port) ->
            GrpcUtils.logWarning("Checking connectivity to service running at $host:$port...")

            if (!isServiceRunning(host, port)) {
                IllegalStateException(
                    "Unable to connect to service running at $host:$port. Please ensure that service is running and try again."
                ).also {
                    logger.logError(it)
                    throw it
                }
            }
        }
    }

    /**
     * Runs one scenario with the host, port and timeout looked up for an empty spec path instead
     * of a spec's own overrides. The outcome is only returned; it is neither added to
     * testResultRecords nor asserted.
     */
    fun runTest(scenario: GrpcScenario, index: Int, shouldLogFailureReason: Boolean = false): GrpcScenarioExecutionResult {
        val settings = settings
        val host = settings.getHostFor("")
        val port = settings.getPortFor("")
        val requestTimeout = settings.getRequestTimeoutFor("")
        return executeScenario(GrpcFeatureExecutionConfig(scenario, host, port, requestTimeout), index, shouldLogFailureReason)
    }

    fun isServiceRunning(host: String, port: Int): Boolean {
        return try {
            // use closes the socket after the probe whether or not connect succeeds.
            Socket().use { socket ->
                val socketAddress = InetSocketAddress(host, port)
                // Timeouts and unresolvable hosts surface as IOException subclasses and yield
                // false. A port outside 0 to 65535 makes InetSocketAddress throw
                // IllegalArgumentException, which is not caught here.
                socket.connect(socketAddress, 5000) // 5 seconds timeout
                true // Service is running
            }
        } catch (e: IOException) {
            false // Service is not running or not reachable
        }
    }

    private fun collectScenarioConfigs(specs: List<ContractPathData>): Sequence<GrpcFeatureExecutionConfig> {
        val grpcSpecs = specs.map { spec ->
            val contractFile = File(spec.path)
            val host = settings.getHostFor(spec.path)
            val port = settings.getPortFor(spec.path)
            val requestTimeout = settings.getRequestTimeoutFor(spec.path)
            // A spec with no gRPC config (or one without host and port) takes the host and port
            // from the command line, or their defaults.
            val overrides = settings.getGrpcConfigFor(spec.path)?.copy(host = host, port = port, requestTimeout = requestTimeout)
                ?: GrpcTestConfig(host, port, requestTimeout = requestTimeout)
            // Each spec gets its descriptor set in its own temporary directory, so specs sharing a
            // base name do not overwrite each other's set before their tests run.
            ProtoSpec.FACTORY.compileAndLoad(contractFile, ralraroConfig, overrides) to overrides
        }

        specifications.clear()
        specifications.addAll(grpcSpecs.map { it.first })

        // Only-positive mode wins if both flags are set. An API with 3 positive and 2 negative
        // scenarios yields 3 configs in only-positive mode and 5 in resiliency mode. Otherwise the
        // contract's top-level scenarios are used as they are.
        return if (ralraroConfig.isOnlyPositiveTestingEnabled()) {
            grpcSpecs.asSequence().flatMap(::toPositiveScenarioConfigs)
        } else if (ralraroConfig.isResiliencyTestingEnabled()) {
            grpcSpecs.asSequence().flatMap(::toResiliencyScenarioConfigs)
        } else {
            grpcSpecs.asSequence().flatMap(::toAllScenarioConfigs)
        }
    }

    private fun executeScenario(
        scenarioConfig: GrpcFeatureExecutionConfig,
        index: Int,
        shouldLogFailureReason: Boolean = false
    ): GrpcScenarioExecutionResult {
        // The license is checked on every scenario run, before any request is sent.
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.TEST,
            listOf(RalraroProtocol.GRPC)
        )

        val scenario = scenarioConfig.scenario
        val host = scenarioConfig.host
        val port = scenarioConfig.port
        val requestTimeout = scenarioConfig.requestTimeout

        // index is zero-based, so the first scenario is logged with the prefix "1. ".
        GrpcUtils.logTestStart(scenario.testDescription, "${index + 1}. ")

        val scenarioExecutionResult = scenario.executeRequest(host, port, requestTimeout)
        val result = scenarioExecutionResult.result

        GrpcUtils.logWarning("Result: ${if (result.isSuccess()) "PASSED" else "FAILED"}")
        // The test factory path never sets this flag, so failure reasons are logged only for
        // runTest callers that ask for them.
        if (shouldLogFailureReason && !result.isSuccess()) {
            GrpcUtils.logWarning("Reason: ${GrpcUtils.lineSeparator}")
            GrpcUtils.logMessage(result.reportString())
        }
        GrpcUtils.logTestFinished()

        return scenarioExecutionResult
    }

    private fun generateDescriptorSets(specs: List<ContractPathData>) {
        specs.forEach {
            // The file is written relative to the working directory under the spec's base name, so
            // protos/orders.proto becomes orders.pb.
            val outputPath = File(it.path).nameWithoutExtension + ".pb"
            val grpcConfig = settings.getGrpcConfigFor(it.path)
            ProtoDescriptors.generateDescriptorSet(
                protoPath = it.path,
                descriptorSetOutPath = outputPath,
                config = grpcConfig,
            )
            tempDescriptorSetFiles.add(outputPath)
        }
    }

    companion object {
        private fun executeAndRecordResult(testInternal: RalraroGrpcContractTestInternal, config: GrpcFeatureExecutionConfig, index: Int) {
            // The measured duration spans all of executeScenario, including the license check and
            // logging, not just the request.
            val startMillis = System.currentTimeMillis()
            val executionResult = testInternal.executeScenario(config, index)

            // Destructures the first four components of the execution result in declaration order.
            val (result, status, request, response) = executionResult
            testInternal.testResultRecords.add(
                GrpcTestResultRecord.create(
                    duration = System.currentTimeMillis() - startMillis,
                    grpcResult = result,
                    scenario = config.scenario,
                    request = request ?: "",
                    response = response,
                    responseStatus = status.codeName(),
                    testType = "ContractTest",
                    status = status
                )
            )

            // Asserting only after the record is added keeps failing scenarios in
            // testResultRecords while still failing the JUnit test.
            ResultAssert.assertThat(result).isSuccess()
        }

        private fun createDynamicTest(
            testInternal: RalraroGrpcContractTestInternal,
            index: Int,
            config: GrpcFeatureExecutionConfig
        ): DynamicTest = DynamicTest.dynamicTest(config.scenario.testDescription) {
            executeAndRecordResult(testInternal, config, index)
        }

        /**
         * Each thread gets its own settings, created on first access by createDefaultSettings.
         */
        val settingsStaging: ThreadLocal<GrpcTestSettings> = ThreadLocal.withInitial<GrpcTestSettings> { createDefaultSettings() }

        private fun toHostAndPort(scenario: GrpcFeatureExecutionConfig): HostAndPort = HostAndPort(scenario.host, scenario.port)

        private fun toPositiveScenarioConfigs(spec: Pair<ProtoSpec, GrpcTestConfig>): List<GrpcFeatureExecutionConfig> {
            val (grpcSpec, settings) = spec
            val contract = grpcSpec.toContract()

            return buildList {
                contract.scenarios.forEach { api ->
                    api.positiveScenarios.forEach { scenario ->
                        add(GrpcFeatureExecutionConfig(scenario, settings.host, settings.port, settings.requestTimeout))
                    }
                }
            }
        }

        private fun toResiliencyScenarioConfigs(spec: Pair<ProtoSpec, GrpcTestConfig>): List<GrpcFeatureExecutionConfig> {
            val (grpcSpec, settings) = spec
            val contract = grpcSpec.toContract()

            return buildList {
                contract.scenarios.forEach { api ->
                    (api.positiveScenarios + api.negativeScenarios).forEach { scenario ->
                        add(GrpcFeatureExecutionConfig(scenario, settings.host, settings.port, settings.requestTimeout))
                    }
                }
            }
        }

        private fun toAllScenarioConfigs(spec: Pair<ProtoSpec, GrpcTestConfig>): List<GrpcFeatureExecutionConfig> {
            val (grpcSpec, settings) = spec
            val contract = grpcSpec.toContract()

            return buildList {
                // Here the contract's scenarios entries are used directly, without splitting them
                // into positive and negative.
                contract.scenarios.forEach { scenario ->
                    add(GrpcFeatureExecutionConfig(scenario, settings.host, settings.port, settings.requestTimeout))
                }
            }
        }

        private fun createDefaultSettings(): GrpcTestSettings {
            return GrpcTestSettings()
        }
    }
}
