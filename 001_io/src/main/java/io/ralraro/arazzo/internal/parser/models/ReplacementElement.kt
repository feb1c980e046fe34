/*
 * Models a replacement entry with a required target, an optional selector type and a value that
 * defaults to a null literal when it is absent or explicitly null, because Nulls.SKIP keeps the
 * default.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.databind.JsonNode

data class ReplacementElement(
    @param:JsonProperty("target", required = true) val target: String,
    @param:JsonProperty("targetSelectorType", required = false) val targetSelectorType: ExpressionType? = null,
    @param:JsonSetter(nulls = Nulls.SKIP) @param:JsonProperty("value", required = true) val value: ArazzoResolvableValue = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.NullValue),
    @field:JsonIgnore private val extensions: Extensions = Extensions()
): HasExtensions {
    /**
     * Unknown JSON properties are routed into extensions on read and flattened back to top-level
     * properties on write through the any-getter.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
