/*
 * Checks the async mock run options for one AsyncAPI specification and returns the validation
 * outputs. validateTyped resolves the configuration and parses it into a DTO. A parse failure
 * yields one error and stops there. Otherwise an 'inMemoryBroker' error, if that key is set, is
 * placed ahead of whatever validateServers reports. For that error the configured servers are
 * resolved, with references looked up in a specification loaded lazily. The first server whose
 * host matches the broker's host and port decides the wording and the YAML replacement snippet.
 */
package io.ralraro.async.internal.config

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.async.internal.client.config.AsyncMockConfigDTO
import io.ralraro.async.internal.client.config.AsyncServerConfig
import io.ralraro.async.internal.client.config.AsyncServerConfigResolver
import io.ralraro.async.internal.client.config.AsyncServerReferenceConfig
import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.async.internal.client.config.InMemoryBrokerMockConfig
import io.ralraro.core.config.v3.ApplicableProtocolConfig
import io.ralraro.core.config.v3.TypedProtocolConfigValidator
import io.ralraro.core.config.v3.ValidationContext
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.validation.ConfigValidationMetadata
import io.ralraro.core.config.validation.ConfigValidationOutput
import io.ralraro.core.config.validation.ConfigValidationSeverity
import java.io.File
import kotlin.LazyThreadSafetyMode

internal class AsyncMockConfigValidator :
    TypedProtocolConfigValidator<AsyncApiMockConfig, RunOptionsSpecifications>(
        configType = AsyncApiMockConfig::class,
        specificationFamily = RunOptionsSpecifications::class
    ) {
    override fun validateTyped(
        specification: File,
        definition: SpecificationDefinition,
        configuration: ApplicableProtocolConfig<AsyncApiMockConfig, RunOptionsSpecifications>
    ): List<ConfigValidationOutput> {
        // The resolved config supplies the raw map, the validation contexts and the
        // spec-level-servers flag used by every step below.
        val resolvedConfig = configuration.resolve()
        val dto = AsyncMockConfig.readConfigDTO(resolvedConfig.config)

        // An unreadable DTO returns a single error at once, so neither the broker check nor server
        // validation runs on it. The message falls back to the exception's class name when the
        // exception has no message.
        val exception = dto.exceptionOrNull()
        if (exception != null) {
            return listOf(
                resolvedConfig.context.error(
                    severity = ConfigValidationSeverity.ERROR,
                    message = "Invalid async mock configuration for the AsyncAPI specification " +
                        "${definition.describeSpecification()}: ${exception.message ?: exception::class.simpleName}",
                    metadata = ConfigValidationMetadata(keyword = "propertyNames")
                )
            )
        }

        // This cannot throw, because the failure case has already returned above.
        val dtoValue = dto.getOrThrow()
        val inMemoryBrokerWarning = buildInMemoryBrokerWarning(
            dto = dtoValue,
            resolvedConfig = resolvedConfig,
            definition = definition,
            specification = specification
        )

        // listOfNotNull drops a null broker result, leaving only the server outputs. Server
        // references are checked only when the servers are declared at spec level.
        return listOfNotNull(inMemoryBrokerWarning) + validateServers(
            servers = dtoValue.servers,
            configMap = resolvedConfig.config,
            context = resolvedConfig.serversContext,
            validateReferences = resolvedConfig.specLevelServers,
            specification = definition,
            configType = "mock",
            specFile = specification,
        )
    }

    private fun buildInMemoryBrokerWarning(
        dto: AsyncMockConfigDTO,
        resolvedConfig: ResolvedAsyncConfig,
        definition: SpecificationDefinition,
        specification: File
    ): ConfigValidationOutput? {
        // Without 'inMemoryBroker' nothing is resolved, so the specification file is never loaded.
        val inMemoryBroker = dto.inMemoryBroker ?: return null
        val indexedServers = resolveIndexedClientServers(
            servers = dto.servers,
            specification = specification,
            isSpecLevelServers = resolvedConfig.specLevelServers
        )

        // The output is attached to the 'inMemoryBroker' child context, so its location points at
        // that key rather than at the whole config.
        return resolvedConfig.context.child("inMemoryBroker").error(
            severity = ConfigValidationSeverity.ERROR,
            message =
                """
                |The 'inMemoryBroker' configuration for the AsyncAPI specification ${definition.describeSpecification()} is deprecated.
                |  ${conflictMessage(dto.servers, indexedServers, resolvedConfig.serversContext, inMemoryBroker)}
                """.trimMargin(),
            metadata = ConfigValidationMetadata(keyword = "propertyNames")
        )
    }

    /**
     * Produces the message, a colon, a blank line, then the snippet.
     */
    private fun formatMessage(message: String, snippet: String): String = "$message:\n\n$snippet"

    private fun conflictMessage(
        servers: List<AsyncServerConfig>,
        indexedServers: List<IndexedValue<AsyncClientServerConfig>>,
        serversContext: ValidationContext,
        inMemoryBroker: InMemoryBrokerMockConfig
    ): String {
        // Servers are searched in list order and matched on their resolved host, so a reference
        // that failed to resolve can never match. With no match, the advice is to add a new
        // in-memory server.
        val matchingServer = indexedServers.firstOrNull { it.value.host.matchesBrokerHost(inMemoryBroker) }
            ?: return formatMessage(
                message = """Remove 'inMemoryBroker' and configure a server with the matching host and 'type: in-memory' instead""",
                snippet = inMemoryBroker.replacementServerSnippet(indexedServers, serverConfig = null)
            )

        // The index is the entry's position in the original servers list, because IndexedValue
        // keeps it even after unresolved entries are dropped. This is why
        // servers[matchingServerIndex] below reaches the same entry.
        val (matchingServerIndex, serverConfig) = matchingServer
        val serverLocation = serversContext.child("servers").child(matchingServerIndex).location
        return when (serverConfig.type) {
            // The matching server is already in-memory, so only removing the key is suggested and
            // no snippet is given.
            BrokerType.IN_MEMORY -> {
                "A matching server already exists at '${serverLocation}' with host '${serverConfig.host}' and 'type: in-memory'. Remove 'inMemoryBroker'."
            }
            null -> {
                // With no type set, the snippet reuses the matched server's own host and protocol.
                val snippet = inMemoryBroker.replacementServerSnippet(indexedServers, serverConfig)
                formatMessage(
                    message = """A matching server already exists at '${serverLocation}' with host '${serverConfig.host}'. Remove 'inMemoryBroker' and set its 'type' to 'in-memory'""",
                    snippet = snippet,
                )
            }
            BrokerType.EXTERNAL -> {
                // The original, unresolved entry shows whether the user wrote a reference or an
                // inline server. A reference gets a snippet that keeps its $serverRef instead of
                // the resolved host.
                when (val originalServer = servers[matchingServerIndex]) {
                    is AsyncServerReferenceConfig -> {
                        formatMessage(
                            message = """A matching external server reference already exists at '${serverLocation}'. Remove 'inMemoryBroker' and set its 'type' to 'in-memory'""",
                            snippet = originalServer.serverRef.toServerReferenceSnippet(),
                        )
                    }
                    is AsyncClientServerConfig -> {
                        formatMessage(
                            message = """A matching external server already exists at '${serverLocation}' with host '${serverConfig.host}'. Remove 'inMemoryBroker' and add a server for the same host with 'type: in-memory'""",
                            snippet = inMemoryBroker.replacementServerSnippet(indexedServers, serverConfig)
                        )
                    }
                }
            }
        }
    }

    private fun String.toServerReferenceSnippet(): String {
        // ${'$'} emits a literal dollar sign, so a reference "orders" renders as "$serverRef:
        // orders".
        return """
        |servers:
        |    - server:
        |        ${'$'}serverRef: $this
        |        type: in-memory
        """.trimMargin()
    }

    private fun InMemoryBrokerMockConfig.replacementServerSnippet(
        indexedServers: List<IndexedValue<AsyncClientServerConfig>>,
        serverConfig: AsyncClientServerConfig?,
    ): String {
        // Protocol fallback order: the matched server's protocol, then the first resolved server's
        // protocol, then the Kafka protocol value.
        val protocol = serverConfig?.protocol
            ?: indexedServers.firstOrNull()?.value?.protocol
            ?: AsyncProtocol.KAFKA_PROTOCOL.value
        // With no matched server, the host is built from the broker's host and port by brokerUrl.
        val host = serverConfig?.host
            ?: brokerUrl(protocol)

        return """
        |servers:
        |    - server:
        |        host: $host
        |        protocol: $protocol
        |        type: in-memory
        """.trimMargin()
    }

    // Server references that cannot be resolved are skipped
    private fun resolveIndexedClientServers(
        servers: List<AsyncServerConfig>,
        specification: File,
        isSpecLevelServers: Boolean
    ): List<IndexedValue<AsyncClientServerConfig>> {
        // Loading happens only when the first reference is reached, and at most once if it
        // succeeds. No locking is used, since the value is read only inside this one mapNotNull
        // pass.
        val lazySpec = lazy(LazyThreadSafetyMode.NONE) { loadSpecification(specification) }

        return servers.withIndex().mapNotNull { (index, server) ->
            when (server) {
                is AsyncClientServerConfig -> IndexedValue(index, server)
                is AsyncServerReferenceConfig -> runCatching {
                    // Any exception from loading the spec or resolving the reference becomes null,
                    // dropping that entry while the others keep their original indices.
                    IndexedValue(
                        index = index,
                        value = AsyncServerConfigResolver.resolveReference(
                            reference = server,
                            specification = lazySpec.resolveSpecification(),
                            index = index,
                            usesSpecLevelServers = isSpecLevelServers
                        )
                    )
                }.getOrNull()
            }
        }
    }

    private fun InMemoryBrokerMockConfig.brokerUrl(protocol: String): String {
        val asHostPort = "$host:$port"
        if (asHostPort.contains("://")) return asHostPort

        return when (protocol.lowercase()) {
            AsyncProtocol.WS_PROTOCOL.value -> "ws://$asHostPort"
            AsyncProtocol.JMS_PROTOCOL.value -> "tcp://$asHostPort"
            AsyncProtocol.MQTT_PROTOCOL.value -> "tcp://$asHostPort"
            AsyncProtocol.AMQP_PROTOCOL.value -> "${AsyncProtocol.AMQP_PROTOCOL.value}://$asHostPort"
            else -> asHostPort
        }
    }

    private fun String.matchesBrokerHost(inMemoryBroker: InMemoryBrokerMockConfig): Boolean {
        val asIPPort = "${inMemoryBroker.host}:${inMemoryBroker.port}"
        return this == asIPPort || this == "tcp://$asIPPort"
    }

    companion object {
        /**
         * Builds the spec from the file in VALIDATE execution mode. Its exceptions surface inside
         * the caller's runCatching.
         */
        private fun loadSpecification(specification: File): AsyncSpec {
            return AsyncSpec.FACTORY.createSpec(
                SpecExecutionInfo.from(specification),
                ExecutionMode.VALIDATE
            )
        }

        private fun Lazy<AsyncSpec>.resolveSpecification(): AsyncSpec {
            return value
        }
    }
}
