/*
 * Jackson binding model for a GraphQL operation step, with the schema and operation text marked
 * required and request extensions and an expression selector optional. Properties not declared
 * here go through the any-setter into a private Extensions holder. The any-getter writes them back
 * out as top-level properties, so they round-trip without a declared field. The operation text is
 * written through GraphQLOperationYamlSerializer.
 */
package io.ralraro.arazzo.internal.parser.models.step.graphql

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonSerialize

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionSelector
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.HasExtensions

data class GraphQLOperationObject(
    @param:JsonProperty("schema", required = true)
    @field:JsonProperty("schema", required = true) val schema: String,
    @param:JsonProperty("operation", required = true)
    @field:JsonProperty("operation", required = true)
    @get:JsonSerialize(using = GraphQLOperationYamlSerializer::class)
    val operation: String,
    @param:JsonProperty("extensions")
    @field:JsonProperty("extensions") val requestExtensions: Map<String, ArazzoValue>? = null,
    @param:JsonProperty("extensionsSelector")
    @field:JsonProperty("extensionsSelector") val extensionsSelector: ExpressionSelector? = null,
    @field:JsonIgnore private val arazzoExtensions: Extensions = Extensions()
) : HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        arazzoExtensions.setExtension(key, value)
    }

    @JsonIgnore
    override fun getExtensions(): Map<String, JsonNode> = arazzoExtensions.getExtensions()

    @JsonAnyGetter
    fun getArazzoExtensions(): Map<String, JsonNode> = arazzoExtensions.getExtensions()
}
