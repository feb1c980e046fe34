/*
 * Holds one channel's name, messages, servers and address, with accessors for Java callers and a
 * compact printed form.
 */
package io.ralraro.async.internal.asyncapi

data class ChannelDefinition(
    val name: String,
    val messages: Map<String, Any>,
    val servers: Set<ServerDefinition>,
    val address: String,
) {
    /**
     * The JvmName renames avoid clashing with the property getters that already use these JVM
     * signatures.
     */
    @JvmName("addressOf")
    fun getAddress(): String = address

    @JvmName("serversOf")
    fun getServers(): Set<ServerDefinition> = servers

    @JvmName("nameOf")
    fun getName(): String = name

    override fun toString(): String =
        "Channel(name=$name, messages=$messages, servers=$servers, address=$address)"
}
