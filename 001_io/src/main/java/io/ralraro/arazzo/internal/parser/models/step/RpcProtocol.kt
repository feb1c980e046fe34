/*
 * Maps the four RPC protocol names to enum constants for Jackson, writing each as its lowercase
 * string and rejecting any unknown string on read.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class RpcProtocol(val value: String) {
    GRPC("grpc"),
    TWIRP("twirp"),
    CONNECT("connect"),
    GRPC_WEB("grpc-web");

    @JsonValue
    override fun toString(): String = value

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: String): RpcProtocol {
            // The match is exact and case-sensitive, so "GRPC" throws.
            return values().firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported RPC protocol: $value")
        }
    }
}
