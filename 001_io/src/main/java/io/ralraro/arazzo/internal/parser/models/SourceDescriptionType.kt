/*
 * Lists the source description kinds, each with its lowercase string. toString returns that
 * string, @JsonValue writes it, and fromValue reads it back through @JsonCreator.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class SourceDescriptionType(val value: String) {
    Arazzo("arazzo"),
    OpenApi("openapi"),
    AsyncApi("asyncapi"),
    Graphql("graphql"),
    Protobuf("protobuf");

    @JsonValue
    override fun toString(): String = value

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): SourceDescriptionType {
            // Matching is exact and case-sensitive, so "OpenAPI" throws IllegalArgumentException.
            return when (value) {
                "arazzo" -> Arazzo
                "openapi" -> OpenApi
                "asyncapi" -> AsyncApi
                "graphql" -> Graphql
                "protobuf" -> Protobuf
                else -> throw IllegalArgumentException("Unknown SourceDescriptionType value: $value")
            }
        }
    }
}
