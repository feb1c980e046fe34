/*
 * Models an expression type that Jackson reads either as a bare value or as an object with type
 * and version fields, picking the subtype by deduction from the fields present and falling back to
 * the bare form. Both forms expose a selector type and a version. The bare form takes the type's
 * default version, while the object form demands a version the type allows and keeps any other
 * fields as extensions.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = ExpressionType.SimpleType::class)
@JsonSubTypes(
    JsonSubTypes.Type(ExpressionType.SimpleType::class),
    JsonSubTypes.Type(ExpressionType.TypeObject::class)
)
sealed interface ExpressionType {
    val type: ExpressionSelectorType
    val version: ExpressionSelectorVersion?

    companion object {
        // Builds the bare form, so the version is whatever default the selector type gives,
        // possibly null.
        fun fromValue(value: String): ExpressionType = SimpleType(ExpressionSelectorType.fromValue(value))
    }

    /**
     * The delegating creator builds this from a single JSON scalar, and the JsonValue method
     * writes the type back as that scalar, so the short form survives a read and write.
     */
    data class SimpleType @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
        @get:JsonIgnore override val type: ExpressionSelectorType
    ) : ExpressionType {
        @get:JsonIgnore
        override val version: ExpressionSelectorVersion? = type.defaultVersion

        @JsonValue
        fun jsonValue(): ExpressionSelectorType = type
    }

    data class TypeObject(
        @param:JsonProperty(value = "type", required = true)
        @field:JsonProperty(value = "type", required = true)
        override val type: ExpressionSelectorType,
        @param:JsonProperty(value = "version", required = true)
        @field:JsonProperty(value = "version", required = true)
        override val version: ExpressionSelectorVersion,
        private val extensions: Extensions = Extensions()
    ) : ExpressionType, HasExtensions {
        /**
         * Construction throws IllegalArgumentException when the version is not in the type's
         * allowed set, so a TypeObject only exists with a permitted pairing.
         */
        init {
            require(type.allowedVersions.contains(version)) {
                "Version '${version.value}' is not allowed for expression type '${type.value}'"
            }
        }

        @JsonAnySetter
        override fun setExtension(key: String, value: JsonNode?) {
            extensions.setExtension(key, value)
        }

        @JsonAnyGetter
        override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
    }
}
