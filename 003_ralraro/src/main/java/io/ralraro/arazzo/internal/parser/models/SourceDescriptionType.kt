/*
 * Enum of the allowed source description kinds, read from and written to JSON as the lowercase
 * value string.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class SourceDescriptionType(val value: String) {
    Arazzo("arazzo"),
    OpenApi("openapi"),
    AsyncApi("asyncapi");

    @JsonValue
    override fun toString(): String {
        return value;
    }

    companion object {

        @JsonCreator
        @JvmStatic
        fun fromValue(value: String): SourceDescriptionType {
            return when (value) {
                Arazzo.value -> Arazzo
                OpenApi.value -> OpenApi
                AsyncApi.value -> AsyncApi
                else -> throw IllegalArgumentException("Unknown SourceDescriptionType value: $value")
            }
        }
    }
}
