/*
 * Reports an error for each port in a mock or stateful-mock configuration that equals the AsyncAPI
 * mock API server's default port. validate gathers PortCandidate values through loadCandidates,
 * which picks one source of ports. For AsyncAPI mock options it resolves the config and reads its
 * in-memory broker and servers. Otherwise it reads OpenAPI or WSDL port and baseUrl fields, or a
 * plain "port" map entry. toPort turns each raw value into a number, and each candidate keeps the
 * ValidationContext path where its value was found.
 */
package io.ralraro.async.internal.config

import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.async.internal.client.config.AsyncServerConfigResolver
import io.ralraro.async.internal.client.config.AsyncServerReferenceConfig
import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.core.config.v3.ApplicableProtocolConfig
import io.ralraro.core.config.v3.ProtocolConfigValidator
import io.ralraro.core.config.v3.ValidationContext
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.IRunOptionSpecification
import io.ralraro.core.config.v3.components.runOptions.IRunOptions
import io.ralraro.core.config.v3.components.runOptions.OpenApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.OpenApiRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.config.v3.components.runOptions.WsdlMockConfig
import io.ralraro.core.config.v3.components.runOptions.WsdlRunOptionsSpecifications
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.validation.ConfigValidationOutput
import io.ralraro.core.config.validation.ConfigValidationSeverity
import java.io.File
import java.net.URI
import kotlin.LazyThreadSafetyMode

class PortReservationValidator : ProtocolConfigValidator {
    /**
     * Pairs a found port with the context of the field it came from, so the error points at that
     * field.
     */
    private data class PortCandidate(val port: Int, val context: ValidationContext)

    override fun validate(
        specification: File,
        definition: SpecificationDefinition,
        configuration: ApplicableProtocolConfig<out IRunOptions, out IRunOptionSpecification>
    ): List<ConfigValidationOutput> {
        /**
         * Other run option types can never yield errors from this validator.
         */
        if (configuration.runOptionType !in setOf(RunOptionType.MOCK, RunOptionType.STATEFUL_MOCK)) return emptyList()

        // Port 9999 is taken by the AsyncAPI HTTP control endpoint
        return loadCandidates(configuration, specification)
            .filter { it.port == AsyncMockAPIServer.DEFAULT_API_SERVER_PORT }
            .map {
                // One error is produced per matching candidate, so a port and a baseUrl that both
                // hit the reserved port give two errors.
                it.context.error(
                    severity = ConfigValidationSeverity.ERROR,
                    errorMessage = "Port 9999 is reserved for Ralraro AsyncAPI HTTP control endpoint, please use a different port",
                )
            }
    }

    private fun loadCandidates(
        config: ApplicableProtocolConfig<out IRunOptions, out IRunOptionSpecification>,
        file: File,
    ): List<PortCandidate> {
        // AsyncAPI mock options take this path whether the config is an Override or a Global.
        if (config.runOptions.value is AsyncApiMockConfig) {
            return mockConfigCandidates(config, file)
        }

        return when (config) {
            is ApplicableProtocolConfig.Override -> overrideCandidates(config as ApplicableProtocolConfig.Override<IRunOptions, IRunOptionSpecification>)
            is ApplicableProtocolConfig.Global -> runOptionCandidates(config.runOptions.value, config.runOptions.context)
        }
    }

    private fun overrideCandidates(override: ApplicableProtocolConfig.Override<IRunOptions, IRunOptionSpecification>): List<PortCandidate> {
        // For OpenAPI or WSDL specs, the spec override is used only when it yields a server
        // origin. For other specs, it is used only when its config map is non-empty. Otherwise the
        // override's run options are checked instead.
        val useSpec =
            (override.specOverride.value is OpenApiRunOptionsSpecifications || override.specOverride.value is WsdlRunOptionsSpecifications)
                .let { if (!it) override.specOverride.value.config.isNotEmpty() else override.specOverride.value.getServerOrigin("0.0.0.0") != null }
        return if (useSpec) specCandidates(override.specOverride.value, override.specOverride.context)
        else runOptionCandidates(override.runOptions.value, override.runOptions.context)
    }

    private fun runOptionCandidates(options: IRunOptions, context: ValidationContext): List<PortCandidate> {
        return when (options) {
            is OpenApiMockConfig -> portAndUrlCandidates(options.port, options.baseUrl, context)
            is WsdlMockConfig -> portAndUrlCandidates(options.port, options.baseUrl, context)
            else -> mapCandidates(options.config, context)
        }
    }

    private fun specCandidates(specification: IRunOptionSpecification, context: ValidationContext): List<PortCandidate> {
        val specContext = context.child("spec")
        return when (specification) {
            is OpenApiRunOptionsSpecifications -> portAndUrlCandidates(specification.spec.port, specification.spec.baseUrl, specContext)
            is WsdlRunOptionsSpecifications -> portAndUrlCandidates(specification.spec.port, specification.spec.baseUrl, specContext)
            else -> mapCandidates(specification.config, specContext)
        }
    }

    private fun portAndUrlCandidates(port: Int?, url: String?, context: ValidationContext): List<PortCandidate> {
        return listOfNotNull(
            port?.let { PortCandidate(it, context.child("port")) },
            url?.let(::toPort)?.let { PortCandidate(it, context.child("baseUrl")) },
        )
    }

    /**
     * Only the "port" key is read; ports in other keys of the map are not seen.
     */
    private fun mapCandidates(map: Map<String, Any>, context: ValidationContext): List<PortCandidate> {
        return listOfNotNull(map["port"]?.let(::toPort)?.let { PortCandidate(it, context.child("port")) })
    }

    private fun mockConfigCandidates(
        config: ApplicableProtocolConfig<out IRunOptions, out IRunOptionSpecification>,
        file: File
    ): List<PortCandidate> {
        @Suppress("UNCHECKED_CAST")
        val resolved = (config as ApplicableProtocolConfig<IRunOptions, RunOptionsSpecifications>).resolve()
        // If the DTO cannot be read, no candidates are returned and so no port errors are
        // reported.
        val dto = AsyncMockConfig.readConfigDTO(resolved.config).getOrNull() ?: return emptyList()
        // The spec is built only when an in-memory server reference needs resolving. NONE is
        // enough because it is only read inside the buildList block below.
        val asyncSpec by lazy(LazyThreadSafetyMode.NONE) {
            AsyncSpec.FACTORY.createSpec(
                info = SpecExecutionInfo.from(file),
                mode = ExecutionMode.VALIDATE
            )
        }

        return buildList {
            dto.inMemoryBroker?.port?.let { add(PortCandidate(it, resolved.context.child("inMemoryBroker").child("port"))) }
            dto.servers.forEachIndexed { index, server ->
                val baseContext =
                    resolved.serversContext
                        .child("servers")
                        .child(index)
                        .let { if (resolved.config.isServerReference(index)) it.child("server") else it }

                when (server) {
                    is AsyncClientServerConfig -> {
                        // Only in-memory brokers bind a local port; other types are skipped and
                        // the loop moves to the next server.
                        if (server.type != BrokerType.IN_MEMORY) return@forEachIndexed
                        toPort(server.host)
                            ?.let { add(PortCandidate(it, baseContext.child("host"))) }
                    }

                    is AsyncServerReferenceConfig -> {
                        if (server.type != BrokerType.IN_MEMORY) return@forEachIndexed
                        // A reference that fails to resolve, or whose host has no port, adds no
                        // candidate.
                        runCatching { toPort(AsyncServerConfigResolver.resolveReference(server, asyncSpec, index, resolved.specLevelServers).host) }
                            .getOrNull()
                            ?.let { add(PortCandidate(it, baseContext.child("\$serverRef"))) }
                    }
                }
            }
        }
    }

    // Reads a port from a number, a URL or host string, or a plain numeric string
    private fun toPort(value: Any?): Int? {
        return when (value) {
            is Number -> value.toInt()
            is String -> runCatching { URI(if ("://" in value) value else "//$value").port }
                .getOrNull()
                ?.takeIf { it >= 0 }
                ?: value.toIntOrNull()
            else -> null
        }
    }
}
