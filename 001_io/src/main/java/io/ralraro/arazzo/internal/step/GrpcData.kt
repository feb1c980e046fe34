/*
 * Binds one protobuf source, named by apiName, to workflow steps: appliesTo matches steps by their
 * resolved source name, findRpcMethod maps a step's '$sourceDescriptions.<apiName>.' reference to
 * a scenario of the loaded feature, and prepareStep wraps it as a single outcome. The executor
 * getter picks the server from a flag value, then settings.baseUrls, then a reachable Docker or
 * localhost endpoint. fromFile compiles a .proto file into the feature.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.grpc.command.config.GrpcImportConfig
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.stub.canConnect
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

data class GrpcData(
    override val apiName: String,
    override val apiSource: String,
    val feature: GrpcFeature,
    private val settings: ArazzoSettings = ArazzoSettings()
) : SourceAdapter<GrpcStep, GrpcScenario> {
    override fun appliesTo(stepObject: StepObject): Boolean {
        return stepObject.resolveSourceApiName() == apiName
    }

    fun prepareStep(
        step: GrpcStep,
        assertion: Assertion,
        conditionResolver: ConditionResolver
    ): ScenarioOutcome.Single<GrpcScenario> {
        val rpcMethod = findRpcMethod(step)

        return ScenarioOutcome.Single(scenario = rpcMethod)
    }

    fun findRpcMethod(step: GrpcStep): GrpcScenario {
        // The escaped dollar keeps the literal '$sourceDescriptions' text, so with apiName
        // 'orders' a step must reference '$sourceDescriptions.orders.<method>' or fail with its
        // stepId as breadcrumb.
        val sourceExpressionPrefix = "\$sourceDescriptions.$apiName."
        if (!step.rpcMethod.startsWith(sourceExpressionPrefix)) {
            throw ContractException(
                breadCrumb = step.stepId,
                errorMessage = "RPC method '${step.rpcMethod}' does not reference protobuf source '$apiName'"
            )
        }
        // Stripping the prefix from '$sourceDescriptions.orders.Ping' leaves 'Ping', which must
        // equal a scenario's operationPath exactly.
        val rpcMethodName = step.rpcMethod.removePrefix("$sourceExpressionPrefix")
        // If several scenarios share that path, the first in feature order wins.
        val rpcMethod = feature.scenarios.firstOrNull {
            it.operationPath == rpcMethodName
        } ?: throw ContractException(
            breadCrumb = step.stepId,
            errorMessage = "No protobuf RPC method '$rpcMethodName' found in source '$apiName'"
        )
        return rpcMethod
    }

    /**
     * As a getter, this re-runs the whole lookup, network probes included, on every read.
     */
    override val executor: ServerUrl get() {
        // A flag value overrides settings.baseUrls; either one is used without a reachability
        // check.
        val apiEndpoint = ArazzoContractTests.getFlagValue(apiName) ?: settings.baseUrls[apiName]
        if (apiEndpoint != null) {
            val endpoint = ServerUrl.from(apiEndpoint)
            // Only the protocol is checked here, whereas getDefaultExecutor also rejects a
            // non-positive port.
            if (endpoint.protocol != StepProtocol.GRPC) {
                throw ContractException(breadCrumb = apiName, errorMessage = "Endpoint for protobuf source '$apiName' must use grpc://host:port")
            }
            getLogger().debug("Using API-specific endpoint: ${endpoint.toAuthority()} for $apiName")
            return endpoint
        }

        val dockerEndpoint = ServerUrl.from(DOCKER_ENDPOINT)
        // Each probe gets a two-second timeout and runBlocking holds the calling thread while it
        // runs; Docker is tried before localhost.
        if (runBlocking { canConnect(dockerEndpoint.host, dockerEndpoint.port, 2.seconds) }) {
            getLogger().debug("Using Docker gRPC endpoint: ${dockerEndpoint.toAuthority()} for $apiName")
            return dockerEndpoint
        }

        val defaultEndpoint = ServerUrl.from(DEFAULT_ENDPOINT)
        if (runBlocking { canConnect(defaultEndpoint.host, defaultEndpoint.port, 2.seconds) }) {
            getLogger().debug("Using default gRPC endpoint: $DEFAULT_ENDPOINT for $apiName")
            return defaultEndpoint
        }

        throw ContractException(
            breadCrumb = apiName,
            errorMessage = """
            |No gRPC endpoint configured for protobuf source $apiName
            |Default endpoints $DEFAULT_ENDPOINT and $DOCKER_ENDPOINT are not accessible, provide grpc://host:port for this source
            """.trimMargin()
        )
    }

    override fun getDefaultExecutor(): ServerUrl {
        // Nothing is probed here: with no flag or setting, localhost:50051 is returned even if
        // unreachable.
        val apiEndpoint = ArazzoContractTests.getFlagValue(apiName) ?: settings.baseUrls[apiName] ?: DEFAULT_ENDPOINT
        val endpoint = ServerUrl.from(apiEndpoint)
        if (endpoint.protocol != StepProtocol.GRPC || endpoint.port <= 0) {
            throw ContractException(breadCrumb = apiName, errorMessage = "Endpoint for protobuf source '$apiName' must use grpc://host:port")
        }
        getLogger().debug("Using API-specific endpoint: ${endpoint.toAuthority()} for $apiName")
        return endpoint
    }

    override val sourceHeaders: List<Pair<String, String>> get() {
        // Flag values come first, then the settings entry; nulls are dropped and distinct keeps
        // first occurrences, so an address given both ways yields one 'configured' pair.
        val configuredAddresses =
            (ArazzoContractTests.getFlagValues(apiName) + listOf(settings.baseUrls[apiName])).filterNotNull().distinct()

        // The blank filter can only remove configured addresses, since both fixed endpoints are
        // non-blank; they follow the configured ones, default before docker.
        return buildList {
            configuredAddresses.forEach { add("configured" to it) }
            add(DEFAULT_KEY to DEFAULT_ENDPOINT)
            add(DOCKER_KEY to DOCKER_ENDPOINT)
        }.filter { it.second.isNotBlank() }
    }

    companion object Factory {
        private const val DEFAULT_KEY = "default"
        private const val DEFAULT_ENDPOINT = "grpc://localhost:50051"
        private const val DOCKER_KEY = "docker"
        private const val DOCKER_ENDPOINT = "grpc://host.docker.internal:50051"

        fun fromFile(apiName: String, file: File, settings: ArazzoSettings = ArazzoSettings()): GrpcData {
            // Canonicalizing gives an absolute path with '..' and links resolved, which becomes
            // apiSource and is what the import configuration receives.
            val file = file.canonicalFile
            val importConfiguration = GrpcImportConfig.fromEnvironment().addParentDirectory(file)
            val descriptor = ProtoSpec.FACTORY.compileAndLoad(file = file, grpcConfig = importConfiguration)
            return GrpcData(apiName, file.path, descriptor.toContract(), settings)
        }
    }
}
