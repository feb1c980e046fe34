/*
 * Adapts a parsed asynchronous API specification to Arazzo steps. A step is claimed by its source
 * API name, and its operationId or channel reference is looked up together with the action taken
 * from the step's operation type. The server URL comes from run-wide settings or the declared
 * servers, and its protocol decides whether the operation runs as a Kafka or a Google Pub/Sub
 * scenario.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.flow.ArazzoContractTests
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.api.AsyncActionType
import io.ralraro.async.core.api.AsyncScenarioAPI
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.async.core.api.ServerDTO
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.api.GooglePubSubScenarioAPI
import io.ralraro.kafka.api.KafkaScenarioAPI
import org.apache.kafka.clients.consumer.ConsumerConfig
import java.io.File
import java.util.Properties

data class AsyncApiData(
    override val apiName: String,
    override val apiSource: String,
    val specification: AsyncSpecificationAPI
) : OperationResolver<ArazzoStep2, OperationDTO> {
    /**
     * A step belongs here only when its resolved source API name equals apiName exactly.
     */
    override fun matches(step: StepObject): Boolean {
        val sourceApiName = step.resolveSourceApiName()
        return sourceApiName == apiName
    }

    override fun resolveOperationId(operationId: String, step: ArazzoStep2): OperationDTO {
        val action = AsyncActionType.from(step.operationType.value)
        // A null result means no operation with this id supports the action, and it is reported
        // against the step id.
        return specification.getMatchingByOperationId(operationId, action)
            ?: throw ContractException(
                """
            No matching scenario found for operationId: $operationId and action: ${step.operationType.value}
            """.trimIndent(),
                step.stepId
            )
    }

    override fun resolveChannelPath(channelPath: String, step: ArazzoStep2): OperationDTO {
        // The marker must occur exactly once, so '#/channels/orders~1created' splits into an empty
        // prefix and 'orders~1created', which becomes 'orders/created'; a missing or repeated
        // marker throws.
        val channelName = channelPath
            .split("#/channels/")
            .also { if (it.size != 2) throw ContractException("Invalid channel path", channelPath) }[1]
            .replace("~1", "/")
        val action = AsyncActionType.from(step.operationType.value)
        return specification.getMatchingByChannelName(channelName, action)
            ?: throw ContractException(
                """
            No matching scenario found for channelPath: $channelPath and action: ${step.operationType.value}
            """.trimIndent(),
                step.stepId
            )
    }

    /**
     * The criterion is ignored: the single resolved operation is the only positive scenario, and
     * there are no negative scenarios.
     */
    override fun resolve(step: ArazzoStep2, criterion: Criterion): PartitionedScenarios<OperationDTO> {
        return PartitionedScenarios(
            listOf(resolveOperation(step)),
            emptyList()
        )
    }

    /**
     * Precedence is a per-API lookup, then the host setting or the first declared server if it
     * names a declared server, then the run-wide server name.
     */
    override fun serverUrl(): ServerUrl {
        val looked = ArazzoContractTests.lookup(apiName)
        if (looked != null) {
            // Values without a scheme are taken as Kafka addresses
            val url = if (looked.contains("://")) looked else "kafka://$looked"
            logger.debug("Using API-specific base URL: $url for $apiName")
            return ServerUrl.from(url)
        }

        val destinationUrl = ArazzoContractTests.host ?: specification.servers.firstOrNull()?.name
        val fallbackUrl = ArazzoContractTests.serverName

        // A host that names no declared server is not an error; control falls through to the
        // fallback.
        if (destinationUrl != null && specification.servers.any { it.name == destinationUrl }) {
            logger.debug("Using specified server: '${destinationUrl}' for $apiName")
            val server = specification.servers.first { it.name == destinationUrl }
            val serverUrl = ServerUrl.from("${server.protocol}://${server.host}")
            logger.debug("Using server URL: $serverUrl for $apiName")
            return serverUrl
        }

        if (fallbackUrl != null) {
            logger.debug("Using fallback URL: $fallbackUrl for $apiName")
            return ServerUrl.from(fallbackUrl)
        }

        throw ContractException("""
                    |Unable to determine base URL for $apiName
                    |Available servers: ${specification.servers.joinToString(", ") { serverNameOf(it) }}
                    |Provide a URL in AAS with a valid server name or set the default ARAZZO_ASYNC_URL
                    """.trimMargin(), breadCrumb = apiName)
    }

    private fun serverNameOf(it: ServerDTO) = it.name

    override fun serverUrls(): List<Pair<String, String>> {
        return specification.servers.map { server -> server.name to "${server.protocol}://${server.host}" }
    }

    fun createScenario(operation: OperationDTO, url: ServerUrl): AsyncScenarioAPI {
        // Only KAFKA gets a Kafka scenario with the URL placeholders and the shared consumer
        // settings; every other protocol goes to Google Pub/Sub.
        return when (url.protocol) {
            ServerProtocol.KAFKA -> KafkaScenarioAPI(operation, specification, url.placeholders, consumerProperties)
            else -> GooglePubSubScenarioAPI(operation, specification)
        }
    }

    companion object {
        /**
         * Every Kafka scenario shares this one instance; with a fixed group id and earliest reset,
         * a group without committed offsets reads each partition from the start.
         */
        private val consumerProperties = Properties().apply {
            put(ConsumerConfig.GROUP_ID_CONFIG, "ralraro-arazzo-consumer")
            put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
        }

        fun fromFile(apiName: String, file: File): AsyncApiData {
            // The specification is parsed in test mode, and apiSource records the canonical file
            // path.
            val api = AsyncSpecificationAPI.from(file, ExecutionMode.TEST)
            val apiSource = file.canonicalPath
            return AsyncApiData(apiName, apiSource, api)
        }
    }

}
