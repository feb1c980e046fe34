// Stand-in for the missing shared library: io.ralraro.reporter.backwardcompat.dto (written from their callers).
package io.ralraro.reporter.backwardcompat.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = OpenApiEndpointOperationRequest::class, name = "openapi"),
    JsonSubTypes.Type(value = AsyncApiEndpointOperationRequest::class, name = "asyncapi"),
    JsonSubTypes.Type(value = GraphQLEndpointOperationRequest::class, name = "graphql"),
    JsonSubTypes.Type(value = GrpcApiEndpointOperationRequest::class, name = "grpc")
)
sealed interface EndpointOperationRequest

data class OpenApiEndpointOperationRequest(
    val path: String,
    val method: String,
    val responseCode: Int,
    val contentType: String?,
    val responseContentType: String?
) : EndpointOperationRequest

data class AsyncApiEndpointOperationRequest(
    val operationName: String?,
    val channel: String?,
    val action: String?
) : EndpointOperationRequest

data class GraphQLEndpointOperationRequest(
    val operationType: String,
    val operationName: String
) : EndpointOperationRequest

data class GrpcApiEndpointOperationRequest(
    val packageName: String,
    val serviceName: String,
    val rpc: String
) : EndpointOperationRequest

/** Asks which consumers use the operations of a specification in a central repository. */
data class ConsumerOfEndpointRequest(
    val centralRepoUrl: String,
    val specFilePath: String,
    val operations: List<EndpointOperationRequest>
)

/** How many consumers use one operation. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OperationUsageResponse(
    val operation: Map<String, Any?> = emptyMap(),
    val usedBy: Int = 0,
    val consumers: List<String> = emptyList()
)
