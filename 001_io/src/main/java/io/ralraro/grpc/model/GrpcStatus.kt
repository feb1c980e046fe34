/*
 * Carries a gRPC status code, message and detail values, and resolves the code's name.
 */
package io.ralraro.grpc.model

import io.grpc.Status
import io.ralraro.core.value.Value

data class GrpcStatus(val code: Int, val message: String = "", val details: List<Value> = emptyList()) {
    fun codeName(): String {
        return Status.fromCodeValue(code).code.name
    }
}
