/*
 * Holds a server's name, host and protocol, copied from a ServerConfig by the secondary
 * constructor.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.spec.asyncapi.ServerConfig

data class ServerDTO(
    val name: String,
    val host: String,
    val protocol: String
) {
    constructor(server: ServerConfig) : this(
        server.name(),
        server.host(),
        server.protocol()
    )
}
