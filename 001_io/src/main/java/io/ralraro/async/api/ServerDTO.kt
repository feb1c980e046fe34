/*
 * Carries a server's name, host and protocol, copied field by field from a ServerDefinition.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.asyncapi.ServerDefinition

data class ServerDTO(
    val name: String,
    val host: String,
    val protocol: String
) {
    constructor(server: ServerDefinition) : this(server.name, server.host, server.protocol)
}
