/*
 * Holds optional server, protocol and server-type overrides for one dependency. validatedFor
 * checks them against the dependency's specification protocol, then returns the same instance; a
 * failed check throws IllegalArgumentException from require.
 */
package io.ralraro.enterprise.exec.internal.config

import io.ralraro.async.internal.client.config.BrokerType

data class DependencyServerOverrides(
    val server: String? = null,
    val protocol: String? = null,
    val serverType: String? = null
) {
    fun validatedFor(specificationProtocol: SpecificationProtocol): DependencyServerOverrides {
        // If any field differs from a fresh default instance on a non-AsyncAPI dependency, the
        // check fails; data class equality compares all three fields.
        require(specificationProtocol == SpecificationProtocol.ASYNCAPI || this == DependencyServerOverrides()) {
            "Server, protocol and server-type options are only supported for AsyncAPI dependencies."
        }
        require(server == null || server.isNotBlank()) { "Server address must not be blank." }
        require(protocol == null || protocol.equals("kafka", ignoreCase = true)) {
            "Only kafka is supported as a dependency protocol."
        }
        require(serverType == null || BrokerType.entries.any { type -> type.value == serverType }) {
            "Server type must be in-memory or external."
        }
        return this
    }
}
