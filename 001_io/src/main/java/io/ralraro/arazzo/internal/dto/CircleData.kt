/*
 * Holds the payload of a circle node: a required icon and handles, plus optional Arazzo document
 * parts, input JSON and settings, which all default to null.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.InfoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionObject

/**
 * ArazzoDefinition.fromString validates settings, and serialize rewrites them with their own
 * mapper. A null settings value skips both steps.
 */
data class CircleData(
    @field:JsonProperty("icon") val icon: String,
    @field:JsonProperty("handles") val handles: List<Handle>,
    @field:JsonProperty("arazzo") val arazzo: String? = null,
    @field:JsonProperty("info") val info: InfoObject? = null,
    @field:JsonProperty("sourceDescriptions") val sourceDescriptions: List<SourceDescriptionObject>? = null,
    @field:JsonProperty("components") val components: ComponentsObject? = null,
    @field:JsonProperty("inputJson") val inputJson: Any? = null,
    @field:JsonProperty("settings") val settings: ArazzoSettings? = null,
    @field:JsonProperty("arazzoSpec") val arazzoSpec: String? = null
)
