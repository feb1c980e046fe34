/*
 * Bundles scenario result, gRPC status, optional request and response text.
 */
package io.ralraro.grpc.model

import io.ralraro.core.Result

data class GrpcScenarioExecutionResult(
    val result: Result,
    val status: GrpcStatus,
    val request: String?,
    val response: String
) {
}
