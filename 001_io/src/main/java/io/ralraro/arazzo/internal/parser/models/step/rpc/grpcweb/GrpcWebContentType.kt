/*
 * Maps the four gRPC-Web media types to enum entries for Jackson: serialization writes the
 * media-type string through toValue, and deserialization finds the entry by exact string match.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.grpcweb

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import kotlin.jvm.JvmStatic

enum class GrpcWebContentType(
    val value: String,
) {
    GRPC_WEB("application/grpc-web"),
    GRPC_WEB_PROTO("application/grpc-web+proto"),
    GRPC_WEB_TEXT("application/grpc-web-text"),
    GRPC_WEB_TEXT_PROTO("application/grpc-web-text+proto"),
    ;

    @JsonValue
    fun toValue(): String {
        return value
    }

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): GrpcWebContentType {
            // Matching is case-sensitive, and any other string, such as "application/grpc", throws
            // instead of yielding null.
            return entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported gRPC-Web contentType: $value")
        }
    }
}
