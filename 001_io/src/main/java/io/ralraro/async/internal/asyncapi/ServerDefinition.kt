/*
 * Describes one server; name defaults to empty, rawTemplate to host, and toString leaves
 * rawTemplate out.
 */
package io.ralraro.async.internal.asyncapi

data class ServerDefinition(
    val name: String = "",
    val host: String,
    val protocol: String,
    val rawTemplate: String = host,
) {
    @JvmName("protocolOf")
    fun getProtocol(): String = protocol

    override fun toString(): String = "Server(name=$name, host=$host, protocol=$protocol)"
}
