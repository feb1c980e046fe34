/*
 * Validates the servers list of an async configuration for one AsyncAPI specification and returns
 * the problems as ConfigValidationOutput entries rather than throwing. An empty list gives a
 * single error with an example snippet. Otherwise each server's broker type is checked, and then
 * any servers given as references are checked against a spec built from the spec file in VALIDATE
 * mode. Error locations are built by chaining child contexts, so each error points at the entry at
 * fault.
 */
package io.ralraro.async.internal.config

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.config.AsyncServerConfig
import io.ralraro.async.internal.client.config.AsyncServerConfigResolver
import io.ralraro.async.internal.client.config.AsyncServerReferenceConfig
import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.core.config.v3.ValidationContext
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.validation.ConfigValidationMetadata
import io.ralraro.core.config.validation.ConfigValidationOutput
import io.ralraro.core.config.validation.ConfigValidationSeverity
import java.io.File

internal fun validateServers(
    servers: List<AsyncServerConfig>,
    configMap: Map<String, Any?>,
    context: ValidationContext,
    validateReferences: Boolean,
    specification: SpecificationDefinition,
    configType: String,
    specFile: File,
): List<ConfigValidationOutput> {
    if (servers.isEmpty()) {
        // The error goes on the servers key when the raw map has one; otherwise it goes on the
        // parent context, because there may be no servers key to point at.
        val serversContext = if (configMap.containsKey("servers")) context.child("servers") else context
        return listOf(
            serversContext.error(
                severity = ConfigValidationSeverity.ERROR,
                message = formatMultiline(
                    "Async $configType configuration for the AsyncAPI specification ${specification.describe()} must provide at least one configured server",
                    exampleConfigYaml()
                ),
                metadata = ConfigValidationMetadata(keyword = "propertyNames")
            )
        )
    }

    val serversContext = context.child("servers")
    val typeErrors = servers.mapIndexedNotNull { index, server ->
        val serverContext = serversContext.child(index).let {
            // The raw map decides the location: an entry written with a nested server key reports
            // its type error at servers[i].server, and any other entry reports it at servers[i].
            if (configMap.isServerReference(index)) {
                it.child("server")
            } else {
                it
            }
        }
        val type = when (server) {
            is AsyncClientServerConfig -> server.type
            is AsyncServerReferenceConfig -> server.type
        }
        checkBrokerType(type, serverContext)
    }

    return typeErrors + servers.validateReferences(context, validateReferences, specFile)
}

/**
 * Returns false when servers is not a list, when the index is out of range, or when the entry is
 * not a map.
 */
internal fun Map<String, Any?>.isServerReference(index: Int): Boolean {
    val rawServers = this["servers"] as? List<*> ?: return false
    val entry = rawServers.getOrNull(index) as? Map<*, *> ?: return false

    return entry.containsKey("server")
}

private fun checkBrokerType(type: BrokerType?, serverContext: ValidationContext): ConfigValidationOutput? {
    if (type != null) return null

    return serverContext.error(
        severity = ConfigValidationSeverity.ERROR,
        message = "The 'type' for the server at '${serverContext.location}' must be explicitly configured.",
        metadata = ConfigValidationMetadata(keyword = "propertyNames")
    )
}

private fun List<AsyncServerConfig>.validateReferences(
    context: ValidationContext,
    checkPermission: Boolean,
    specFile: File
): List<ConfigValidationOutput> {
    // Each pair keeps the reference's position in the full servers list, which is needed to place
    // its errors.
    val references = mapIndexedNotNull { index, server -> if (server is AsyncServerReferenceConfig) index to server else null }
    if (references.isEmpty()) return emptyList()

    val spec = AsyncSpec.createSpec(SpecExecutionInfo.from(specFile), ExecutionMode.VALIDATE)
    val validationErrors = mutableListOf<ConfigValidationOutput>()

    // conflictingReferenceIndex indexes the references list, so references[conflictIndex].first
    // maps it back to a server position. Type validation runs only when such an index is returned,
    // and any thrown message is reported at that server.
    AsyncServerConfigResolver.conflictingReferenceIndex(references.map { it.second })?.let { conflictIndex ->
        try {
            AsyncServerConfigResolver.validateReferenceTypes(references.map { it.second }, spec)
        } catch (t: Throwable) {
            validationErrors.add(
                context.serverContext(references[conflictIndex].first).error(
                    severity = ConfigValidationSeverity.ERROR,
                    message = t.message ?: ""
                )
            )
        }
    }

    // Each reference is resolved on its own, so one failure does not hide errors from the others.
    // An exception without a message gives an empty error text.
    references.forEach { (index, reference) ->
        try {
            AsyncServerConfigResolver.resolveReference(reference, spec, index, checkPermission)
        } catch (t: Throwable) {
            validationErrors.add(
                context.serverContext(index).error(
                    severity = ConfigValidationSeverity.ERROR,
                    message = t.message ?: ""
                )
            )
        }
    }

    return validationErrors
}

private fun ValidationContext.serverContext(index: Int): ValidationContext {
    return child("servers").child(index).child("server").child("\$serverRef")
}

private fun exampleConfigYaml(): String {
    return """
    |servers:
    |    - server:
    |        host: <host>:<port>|<scheme>://<host>:<port>
    |        protocol: <protocol>
    |        type: in-memory|external
    """.trimMargin()
}

/**
 * trimMargin strips each line up to its leading bar and drops the blank first and last lines, so
 * message X with example Y gives X, a period, a newline, two spaces and then Y.
 */
internal fun formatMultiline(message: String, example: String): String {
    return ("\n    |$message.\n    |  $example\n    ").trimMargin()
}

/**
 * An id of abc gives "with id 'abc'", and a null id falls back to the specification path.
 */
internal fun SpecificationDefinition.describe(): String {
    return specificationId
        ?.let { id -> "with id '$id'" }
        ?: "at '$specificationPath'"
}
