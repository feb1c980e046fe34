/*
 * Holds one gRPC service: its package, name and rpc contracts.
 */
package io.ralraro.grpc.internal.model

import io.ralraro.grpc.model.RpcContract

data class GrpcService(
    val packageName: String,
    val serviceName: String,
    val rpcs: List<RpcContract>,
)
