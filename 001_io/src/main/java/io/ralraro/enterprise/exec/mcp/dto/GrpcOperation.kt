/*
 * Jackson-mapped gRPC operation located by package, service and rpc names; the protocol property
 * defaults to "grpc".
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class GrpcOperation(
    @JsonProperty("protocol") override val protocol: String = "grpc",
    @JsonProperty("packageName") val packageName: String,
    @JsonProperty("service") val service: String,
    @JsonProperty("rpc") val rpc: String
) : Operation
