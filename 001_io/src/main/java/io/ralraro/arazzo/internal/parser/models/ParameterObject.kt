/*
 * Holds one step parameter as read from or written to JSON, and converts to and from
 * StepParameter. Reading goes through the secondary creator, which uses valueMode to parse the raw
 * value node before calling the primary constructor. Unknown keys go to Extensions.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation

data class ParameterObject(
    @JsonProperty("name", required = true) val name: String,
    @JsonProperty("in", required = false) val `in`: ParameterIn? = null,
    @JsonProperty("value", required = true) val value: ArazzoResolvableValue = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.NullValue),
    @JsonProperty("valueMode") val valueMode: ParameterValueMode? = ParameterValueMode.defaultFrom(value),
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : HasExtensions {
    companion object {
        /**
         * One shared Kotlin-aware mapper turns raw value nodes into typed values.
         */
        private val parameterValueMapper = ObjectMapper().registerKotlinModule()

        fun from(parameter: StepParameter): ParameterObject {
            // The location's name is lowercased, so Header becomes header; a name with no
            // ParameterIn match makes fromValue throw.
            val `in` = ParameterIn.fromValue(parameter.type.name.lowercase())

            return ParameterObject(
                name = parameter.name,
                `in` = `in`,
                value = parameter.value,
                valueMode = ParameterValueMode.defaultFrom(parameter.value),
            )
        }

        private fun parseResolvableValue(valueNode: JsonNode?, valueMode: ParameterValueMode?): ArazzoResolvableValue {
            // A missing or JSON-null value becomes a literal null, so value is never null.
            if (valueNode == null || valueNode.isNull) {
                return ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.NullValue)
            }

            // Selector forces a selector, and Literal wraps a plain value. Any other mode,
            // including none, lets the general type decide the shape.
            return when (valueMode) {
                ParameterValueMode.Selector -> parameterValueMapper.treeToValue(valueNode, ExpressionSelector::class.java)
                ParameterValueMode.Literal -> ArazzoResolvableValue.LiteralOrExpression(parameterValueMapper.treeToValue(valueNode, ArazzoValue::class.java))
                else -> parameterValueMapper.treeToValue(valueNode, ArazzoResolvableValue::class.java)
            }
        }

    }

    /**
     * Passes valueMode through as read, so an absent valueMode stays null rather than taking the
     * primary default.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    constructor(
        @JsonProperty("name", required = true) name: String,
        @JsonProperty("in") inValue: ParameterIn? = null,
        @JsonProperty("value") valueNode: JsonNode? = null,
        @JsonProperty("valueMode") valueMode: ParameterValueMode? = null,
    ) : this(
        name = name,
        `in` = inValue,
        value = parseResolvableValue(valueNode, valueMode),
        valueMode = valueMode,
    )

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    /**
     * An absent in falls back to the path location.
     */
    fun toParameter(): StepParameter {
        return StepParameter(
            name = name,
            type = ParameterLocation.fromName(`in`?.value ?: "path"),
            value = value,
        )
    }
}
