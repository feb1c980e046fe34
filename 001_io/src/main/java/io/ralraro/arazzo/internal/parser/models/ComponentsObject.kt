/*
 * Holds the named, reusable parts of an Arazzo components section: input schemas, parameters, and
 * success and failure actions. Each part is null when it is absent from the document. Unknown
 * fields are stored in Extensions by the any-setter and written back out by the any-getter.
 * inputToRalraroPattern builds a throwaway OpenAPI document whose component schemas are the
 * inputs. It hands that document to OpenApiSpecification to get a Pattern for each name. The
 * resolve methods return null when either the map or the named entry is missing.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.attempt
import io.swagger.v3.core.util.ModelDeserializer
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema

/**
 * Each inputs entry is read by swagger's ModelDeserializer, so values become swagger Schema
 * objects rather than generic JSON maps.
 */
data class ComponentsObject(
    @param:JsonProperty("inputs", required = false) @get:JsonProperty("inputs", required = false)
    @param:JsonDeserialize(contentUsing = ModelDeserializer::class, keyAs = String::class) @field:JsonDeserialize(contentUsing = ModelDeserializer::class, keyAs = String::class)
    val inputs: Map<String, Schema<*>>? = null,
    @param:JsonProperty("parameters", required = false) @get:JsonProperty("parameters", required = false)
    val parameters: Map<String, ParameterObject>? = null,
    @param:JsonProperty("successActions", required = false) @get:JsonProperty("successActions", required = false)
    val successActions: Map<String, SuccessActionObject>? = null,
    @param:JsonProperty("failureActions", required = false) @get:JsonProperty("failureActions", required = false)
    val failureActions: Map<String, FailureActionObject>? = null,
    @JsonIgnore
    private val extensions: Extensions = Extensions(),
): HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    /**
     * attempt runs the block under the breadcrumb "COMPONENTS.INPUTS". Missing inputs give null,
     * not an empty map.
     */
    fun inputToRalraroPattern(): Map<String, Pattern>? = attempt(breadCrumb = "COMPONENTS.INPUTS") {
        when {
            this.inputs == null -> null
            else -> {
                val api = OpenAPI()
                api.components = Components()
                api.components.schemas = this.inputs
                OpenApiSpecification(
                    "Arazzo.Inputs",
                    api,
                    verbose = ArazzoWorkflowUtils.logStrategy()
                ).parseUnreferencedSchemas()
            }
        }
    }

    fun resolveParameter(name: String): ParameterObject? = parameters?.let { it[name] }
    fun resolveSuccessAction(name: String): SuccessActionObject? = successActions?.let { it[name] }
    fun resolveFailureAction(name: String): FailureActionObject? = failureActions?.let { it[name] }
}
