/*
 * Describes an output value as a recursive tree, where children, items, variants and
 * additionalProperties each nest further OutputField nodes, with discriminator data and a
 * reference alongside.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class OutputField(
    @param:JsonProperty("name")
    @field:JsonProperty("name")
    val name: String?,
    @param:JsonProperty("type")
    @field:JsonProperty("type")
    val type: String,
    @param:JsonProperty("children")
    @field:JsonProperty("children")
    val children: List<OutputField>? = null,
    @param:JsonProperty("items")
    @field:JsonProperty("items")
    val items: OutputField? = null,
    @param:JsonProperty("variants")
    @field:JsonProperty("variants")
    val variants: List<OutputField>? = null,
    @param:JsonProperty("discriminator")
    @field:JsonProperty("discriminator")
    val discriminator: String? = null,
    @param:JsonProperty("discriminatorValue")
    @field:JsonProperty("discriminatorValue")
    val discriminatorValue: String? = null,
    @param:JsonProperty("reference")
    @field:JsonProperty("reference")
    val reference: String? = null,
    @param:JsonProperty("additionalProperties")
    @field:JsonProperty("additionalProperties")
    val additionalProperties: OutputField? = null,
)
