/*
 * Pairs a server with its topic set, forwarding host and protocol straight from that server.
 */
package io.ralraro.async.internal.client

data class ServerWithTopics(val server: ServerWithFeatureMetadata, val topics: Set<String>) {
    val endpoint: ServerWithFeatureMetadata get() = server
    val host: String get() = server.host
    val protocol: String get() = server.protocol
}
