/*
 * Adapts an AsyncAPI specification so workflow steps can run against it. It claims steps whose
 * source API name matches, maps each step to an operation by operationId or by channel pointer,
 * and builds a scenario aimed at a broker URL. The executor picks that URL in priority order: a
 * per-API flag or settings entry, then a server named in the specification, then a global
 * fallback, or it throws. sourceHeaders lists every candidate server with a label, and any value
 * without a scheme is treated as a Kafka address.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.async.api.OperationDTO
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.util.Properties

data class AsyncApiData(
    override val apiName: String,
    override val apiSource: String,
    val specification: AsyncSpecificationAPI,
    private val settings: ArazzoSettings = ArazzoSettings()
) : SourceAdapter<AsyncStep, OperationDTO> {

    companion object Factory {
        /**
         * One shared properties object backs every scenario, so all scenarios consume under the
         * same group id. When that group has no committed offset, they start from the earliest
         * offset.
         */
        private val consumerProperties = Properties().apply {
            put("group.id", "ralraro-arazzo-consumer")
            put("auto.offset.reset", "earliest")
        }

        private const val DEFAULT_SERVER_NAME = "default"
        /**
         * Only sourceHeaders uses this, always as its last entry; the executor never falls back to
         * it.
         */
        private const val DEFAULT_SERVER_URL = "kafka://localhost:9092"

        /**
         * Loads the specification in TEST mode and records the file's canonical path as the
         * source.
         */
        fun create(name: String, file: File, settings: ArazzoSettings = ArazzoSettings()): AsyncApiData {
            val specification = AsyncSpecificationAPI.from(file, ExecutionMode.TEST)
            return AsyncApiData(name, file.canonicalPath, specification, settings)
        }
    }

    override val sourceLocation = apiSource

    override val executor: ServerUrl
        get() {
            val configuredUrl = ArazzoContractTests.getFlagValue(apiName)
                ?: settings.baseUrls[apiName]

            if (configuredUrl != null) {
                val normalized = if (configuredUrl.contains("://")) configuredUrl else "kafka://$configuredUrl"
                logger.debug("Using API-specific base URL: $normalized for $apiName")
                return ServerUrl.parse(normalized)
            }

            // An explicit host choice is used first, otherwise the first server's name. If the
            // chosen name matches no server, the lookup moves on to the fallback URL rather than
            // to the first server.
            val hostSelection = ArazzoContractTests.getHost() ?: specification.servers.firstOrNull()?.name
            if (hostSelection != null) {
                val localServer = specification.servers.find { it.name == hostSelection }
                if (localServer != null) {
                    val url = ServerUrl.parse("${localServer.protocol}://${localServer.host}")
                    logger.debug("Using server from specification: '$hostSelection'=${url} for $apiName")
                    return url
                }
            }

            val fallbackUrl = ArazzoContractTests.getBaseUrl()
            if (fallbackUrl != null) {
                logger.debug("Using fallback async server URL: $fallbackUrl for $apiName")
                return ServerUrl.parse(fallbackUrl)
            }

            // Reached only when no per-API URL, matching spec server or fallback exists; the
            // message lists the spec servers to help choose one.
            throw ContractException(
                """
                |Unable to determine base URL for $apiName
                |Available servers: ${specification.servers.joinToString(", ") { "${it.name}=${it.protocol}://${it.host}" }}
                |Provide a URL for $apiName, or provider servers in the AsyncAPI specification and a valid server name, or an fallback async server URL
                """.trimMargin(),
                breadCrumb = apiName,
            )
        }

    override val sourceHeaders: List<Pair<String, String>>
        get() {
            val fromBaseUrl = ArazzoContractTests.getBaseUrl()?.takeIf { it.isNotBlank() }
            val fromSpec = specification.servers.map { it.name to "${it.protocol}://${it.host}" }
            val fromFlags = ArazzoContractTests.getFlagValues(apiName) + (settings.baseUrls[apiName]?.let { listOf(it) } ?: emptyList())
            val distinctFlagValues = fromFlags.distinct()

            // Entries go in this order: configured, specification, fallback, default. Entries
            // whose URL is blank are then dropped.
            return buildList {
                addAll(distinctFlagValues.map { "configured" to it.withProtocol() })
                addAll(fromSpec)
                if (fromBaseUrl != null) add("fallback" to fromBaseUrl.withProtocol())
                add(DEFAULT_SERVER_NAME to DEFAULT_SERVER_URL)
            }.filter { it.second.isNotBlank() }
        }

    // Values without a scheme are treated as Kafka addresses.
    private fun String.withProtocol(): String = if (contains("://")) this else "kafka://$this"

    override fun appliesTo(step: StepObject): Boolean = step.resolveSourceApiName() == apiName

    /**
     * When a step has both fields set, operationId is used and channelPath is ignored.
     */
    fun resolveOperation(step: AsyncStep): OperationDTO = when {
        step.operationId != null -> findByOperationId(step.operationId, step)
        step.channelPath != null -> findByChannelPath(step.channelPath, step)
        else -> throw ContractException("No scenario found for step: ${step.stepId}, please provide an operationId or channelPath", breadCrumb = step.stepId)
    }

    /**
     * Always yields a single outcome, taken directly from resolveOperation.
     */
    fun startResolution(
        step: AsyncStep,
        assertion: Assertion,
        conditionResolver: ConditionResolver,
    ): ScenarioOutcome.Single<OperationDTO> = ScenarioOutcome.Single(resolveOperation(step))

    /**
     * A new external config is built on each call over the shared consumer properties; only the
     * URL's authority is passed on.
     */
    fun createScenario(operation: OperationDTO, url: ServerUrl): AsyncScenarioAPI {
        val externalConfig = AsyncExternalConfig(consumerProperties)
        return AsyncScenarioAPI(operation, specification, url.toAuthority(), externalConfig)
    }

    /**
     * The step's action text is converted to an AsyncActionType, so the same operationId with a
     * different action does not match.
     */
    private fun findByOperationId(operationId: String, step: AsyncStep): OperationDTO =
        specification.getMatchingByOperationId(operationId, AsyncActionType.from(step.action.value))
            ?: throw ContractException(
                """
                No matching scenario found for operationId: $operationId and action: ${step.action.value}
                """.trimIndent(),
                breadCrumb = step.stepId,
            )

    /**
     * For example, "spec.yaml#/channels/orders~1created" splits into two parts, and the channel
     * name becomes "orders/created". A path without the marker, or with it twice, throws. Only
     * "~1" is unescaped.
     */
    private fun findByChannelPath(channelPath: String, step: AsyncStep): OperationDTO {
        val parts = channelPath.split("#/channels/")
        if (parts.size != 2) throw ContractException("Invalid channel path", breadCrumb = channelPath)
        val reformatted = parts[1].replace("~1", "/")

        return specification.getMatchingByChannelName(reformatted, AsyncActionType.from(step.action.value))
            ?: throw ContractException(
                """
                No matching scenario found for channelPath: $channelPath and action: ${step.action.value}
                """.trimIndent(),
                breadCrumb = step.stepId,
            )
    }
}
