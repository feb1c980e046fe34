/*
 * Builds the final list of concrete client server configs for an async specification.
 * extractServers picks which config map holds the "servers" list, and Jackson converts that list
 * into AsyncServerConfig entries. resolve then checks that repeated references agree on type and
 * replaces each AsyncServerReferenceConfig with a config built from the matching named entry of
 * the parsed specification. Direct entries and list order are kept unchanged, and each failure is
 * raised as a ContractException naming the spec file.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.internal.bindings.AsyncApiVersion
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.channels
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.RalraroSpecConfig
import io.ralraro.core.pattern.ContractException

private const val SERVERS_CONFIG_KEY = "servers"

internal object AsyncServerConfigResolver {
    /**
     * Registering the Kotlin module lets Jackson use Kotlin constructors and default parameter
     * values. serverListType keeps the List element type at runtime, so each element is bound as
     * AsyncServerConfig rather than as a plain map.
     */
    private val mapper = ObjectMapper().registerKotlinModule()
    private val serverListType: JavaType = mapper.typeFactory
        .constructType(object : TypeReference<List<AsyncServerConfig>>() {})

    fun resolve(
        specConfig: RalraroSpecConfig?,
        version: RalraroConfigVersion?,
        specification: AsyncSpec
    ): List<AsyncClientServerConfig> {
        val rawServers = extractServers(specConfig, version)
        val references = rawServers.filterIsInstance<AsyncServerReferenceConfig>()

        validateReferenceTypes(references, specification)

        // References can only be resolved when, under VERSION_3, the spec-level config itself
        // declares "servers". The flag is passed to resolveReference for each entry.
        val usesSpecLevelServers =
            version == RalraroConfigVersion.VERSION_3 &&
                specConfig?.spec?.config?.containsKey(SERVERS_CONFIG_KEY) == true

        // index is the position in the full list, including direct entries, so a failing third
        // entry reports 'servers/2/server'.
        return rawServers.mapIndexed { index, server ->
            when (server) {
                is AsyncClientServerConfig -> server
                is AsyncServerReferenceConfig -> resolveReference(server, specification, index, usesSpecLevelServers)
            }
        }
    }

    fun extractServers(
        specConfig: RalraroSpecConfig?,
        version: RalraroConfigVersion?
    ): List<AsyncServerConfig> {
        if (specConfig == null) return emptyList()
        val specLevelConfig = specConfig.spec?.config.orEmpty()

        // Under VERSION_3, when the spec-level config has keys but no "servers" while the outer
        // config does, the outer list is read directly. Every other case, including a null
        // version, reads from resolvedConfig().
        return if (
            version == RalraroConfigVersion.VERSION_3 &&
            specLevelConfig.isNotEmpty() &&
            !specLevelConfig.containsKey(SERVERS_CONFIG_KEY) &&
            specConfig.config.containsKey(SERVERS_CONFIG_KEY)
        ) {
            readServers(specConfig.config)
        } else {
            readServers(specConfig.resolvedConfig())
        }
    }

    private fun readServers(config: Map<String, Any?>): List<AsyncServerConfig> {
        // A missing or null "servers" value gives an empty list.
        val rawServers = config[SERVERS_CONFIG_KEY] ?: return emptyList()
        return mapper.convertValue(rawServers, serverListType)
    }

    internal fun validateReferenceTypes(references: List<AsyncServerReferenceConfig>, specification: AsyncSpec) {
        conflictingReferenceIndex(references)?.let { index ->
            val reference = references[index]
            if (reference != null) {
                throw ContractException(
                    "Server reference '${reference.serverRef}' has conflicting types for " +
                        "specification '${specification.specExecutionInfo.filePathFromConfig}'"
                )
            }
        }
    }

    /**
     * Returns the first index whose serverRef appeared earlier with a different type, or null. For
     * example, refs to "#/servers/a" with types null and then a set type give 1, because null
     * differs from any set type. The check is quadratic in list size.
     */
    internal fun conflictingReferenceIndex(references: List<AsyncServerReferenceConfig>): Int? =
        references.indices.firstOrNull { index ->
            references.take(index).any { reference ->
                reference.serverRef == references[index].serverRef && reference.type != references[index].type
            }
        }

    internal fun resolveReference(
        reference: AsyncServerReferenceConfig,
        specification: AsyncSpec,
        index: Int,
        usesSpecLevelServers: Boolean
    ): AsyncClientServerConfig {
        // Both the config flag and an AsyncAPI V3 spec are required.
        if (!usesSpecLevelServers || specification.version != AsyncApiVersion.V3) {
            throw resolutionError(
                specification,
                index,
                "Server references are supported only in AsyncAPI v3 spec-level servers"
            )
        }

        // The last path segment is used as the name, so "#/servers/broker" looks up "broker" in
        // specification.channels, and the first match wins.
        val serverName = reference.serverRef.substringAfterLast('/')
        val server = specification.channels.firstOrNull { it.name == serverName }
            ?: throw resolutionError(specification, index, "Server reference '${reference.serverRef}' was not found")

        // A brace anywhere in the host means a variable placeholder is left unresolved, so a host
        // such as "{region}:9092" is rejected.
        val unresolvedVariables = server.host.contains('{') || server.host.contains('}')
        if (unresolvedVariables) {
            throw resolutionError(
                specification,
                index,
                "Server reference '${reference.serverRef}' has unresolved variables in host '${server.host}'"
            )
        }

        return AsyncClientServerConfig(
            host = server.host,
            protocol = server.protocol,
            type = reference.type,
            adminProps = reference.adminProps.filterValues { it != null }.mapValues { it.value!! },
            client = reference.client
        )
    }

    /**
     * Appends the entry's location and the spec file path to the message.
     */
    private fun resolutionError(
        specification: AsyncSpec,
        index: Int,
        message: String
    ): ContractException =
        ContractException(
            "$message at '$SERVERS_CONFIG_KEY/$index/server' for specification " +
                "'${specification.specExecutionInfo.filePathFromConfig}'"
        )
}
