/*
 * Wraps a parsed AsyncAPI specification as one API source for Arazzo workflow runs. It maps
 * workflow steps to operations and picks the broker server to connect to. runner() chooses a
 * server URL in priority order. The resolve methods map a step's operationId or channel JSON
 * Pointer, plus its action, to an OperationDTO. createScenarioApi then joins that operation with
 * the chosen server and the shared consumer properties. fromFile is the entry point, parsing a
 * file in TEST mode.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.runner.ArazzoContractTests
import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.async.api.OperationDTO
import io.ralraro.async.api.ServerDTO
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.util.Properties

data class AsyncApiData(
    override val apiName: String,
    override val apiSource: String,
    val specification: AsyncSpecificationAPI
) : BaseApi<AsyncStep, OperationDTO> {

    override fun runner(): ExtractedServer {
        ArazzoContractTests.getStateProperty(apiName)?.let { url ->
            val protocol = url.takeIf { "://" in it } ?: "kafka://${url}"
            logger.debug("Using API-specific base URL: $protocol for $apiName")
            return ExtractedServer.parse(protocol)
        }

        val specifiedServer = ArazzoContractTests.getHost() ?: specification.servers.firstOrNull()?.name
        val fallbackUrl = ArazzoContractTests.getServerName()

        val protocol =
            if (specifiedServer?.let { name -> specification.servers.any { it.name == name } } == true) {
                logger.debug("Using specified server: '${specifiedServer}' for $apiName")
                specification.servers.first { it.name == specifiedServer }.let { server ->
                    "${server.protocol}://${server.host}"
                }
            } else if (fallbackUrl != null) {
                logger.debug("Using fallback URL: $fallbackUrl for $apiName")
                // Returning here skips the final "Using server URL" debug line.
                return ExtractedServer.parse(fallbackUrl)
            } else {
                throw ContractException(
                    """
                    |Unable to determine base URL for $apiName
                    |Available servers: ${specification.servers.joinToString(", ", transform = ServerDTO::name)}
                    |Provide a URL in AAS with a valid server name or set the default ARAZZO_ASYNC_URL
                    """.trimMargin(),
                    apiName
                )
            }

        return ExtractedServer.parse(protocol).also { logger.debug("Using server URL: $it for $apiName") }
    }

    override fun headers(): List<Pair<String, String>> =
        specification.servers.map { it.name to "${it.protocol}://${it.host}" }

    /**
     * A step belongs to this API only when its resolved source name equals apiName exactly.
     */
    override fun matches(stepObject: StepObject): Boolean = stepObject.resolveSourceApiName() == apiName

    override fun resolveByOperationId(operationId: String, step: AsyncStep): OperationDTO {
        val actionType = AsyncActionType.from(step.action.value)
        return specification.getMatchingByOperationId(operationId, actionType) ?: throw ContractException(
            """
            No matching scenario found for operationId: $operationId and action: ${step.action.value}
            """.trimIndent(),
            step.stepId
        )
    }

    override fun resolveByPath(channelPath: String, step: AsyncStep): OperationDTO {
        // "spec.yaml#/channels/orders~1created" yields the channel "orders/created". A path
        // without the marker, or with it twice, gives a part count other than 2 and is rejected.
        val channel = channelPath.split("#/channels/").let { parts ->
            if (parts.size != 2) {
                throw ContractException("Invalid channel path", channelPath)
            }
            // "~1" is the JSON Pointer escape for "/"
            parts[1].replace("~1", "/")
        }
        val actionType = AsyncActionType.from(step.action.value)
        return specification.getMatchingByChannelName(channel, actionType) ?: throw ContractException(
            """
            No matching scenario found for channelPath: $channelPath and action: ${step.action.value}
            """.trimIndent(),
            step.stepId
        )
    }

    /**
     * The status code criterion is ignored here. The single resolved operation fills the first
     * list, and the second list stays empty.
     */
    override fun prepare(step: AsyncStep, statusCodeCriterion: Criterion): PartitionedScenarios<OperationDTO> {
        return PartitionedScenarios(listOf(resolve(step)), emptyList())
    }

    fun createScenarioApi(operation: OperationDTO, runner: ExtractedServer): AsyncScenarioAPI {
        return AsyncScenarioAPI(operation, specification, runner.toConnectionString(), AsyncExternalConfig(consumerProperties))
    }

    companion object {
        /**
         * Shared by every instance: each scenario API gets a new AsyncExternalConfig over this
         * same Properties object. "earliest" makes a consumer group with no committed offset read
         * from the start of the topic.
         */
        private val consumerProperties = Properties().apply {
            put("group.id", "ralraro-arazzo-consumer")
            put("auto.offset.reset", "earliest")
        }

        fun fromFile(apiName: String, file: File): AsyncApiData {
            val specification = AsyncSpecificationAPI.from(file, ExecutionMode.TEST)
            return AsyncApiData(apiName, file.canonicalPath, specification)
        }
    }
}
