/*
 * Holds one mock listener's source description type, host and port. describeType turns the type
 * into the display name shown in conflict messages.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType

data class MockListenerEndpoint(
    val type: SourceDescriptionType,
    val host: String,
    val port: Int
) {
    fun describeType(): String {
        return when (type) {
            SourceDescriptionType.OpenApi -> "OpenAPI"
            SourceDescriptionType.AsyncApi -> "AsyncAPI"
            SourceDescriptionType.Protobuf -> "gRPC"
            SourceDescriptionType.Arazzo -> "Arazzo"
            SourceDescriptionType.Graphql -> "GraphQL"
        }
    }
}
