/*
 * Maps one Arazzo workflow to and from JSON with Jackson, and converts it to and from the internal
 * ArazzoWorkflow. When reading, Jackson fills the annotated properties and sends every unmatched
 * key to the private Extensions store through the any-setter. The any-getter writes those keys
 * back at the same level as the named properties. The resolve methods turn inline or referenced
 * success actions, failure actions and parameters into internal types, looking references up in
 * the document's components. inputSchemaToRalraroPattern turns the inputs schema into a Pattern,
 * and the companion's from builds the object back from an ArazzoWorkflow.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.license.core.RalraroProtocol
import io.swagger.v3.core.util.ModelDeserializer
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema

data class WorkflowObject(
    @get:JsonProperty(value = "workflowId", required = true)
    val workflowId: String,
    @get:JsonProperty(value = "summary", required = false)
    val summary: String? = null,
    @get:JsonProperty(value = "description", required = false)
    val description: String? = null,
    @get:JsonProperty(value = "inputs", required = false)
    @JsonDeserialize(using = ModelDeserializer::class)
    val inputs: Schema<*>? = null,
    @get:JsonProperty(value = "dependsOn", required = false)
    val dependsOn: List<String>? = null,
    @get:JsonProperty(value = "steps", required = true)
    val steps: List<StepObject> = emptyList(),
    @get:JsonProperty(value = "successActions", required = false)
    val successActions: List<RefOrValue<SuccessActionObject>>? = null,
    @get:JsonProperty(value = "failureActions", required = false)
    val failureActions: List<RefOrValue<FailureActionObject>>? = null,
    @get:JsonProperty(value = "outputs", required = false)
    val outputs: Map<String, OutputValue>? = null,
    @get:JsonProperty(value = "parameters", required = false)
    val parameters: List<RefOrValue<ParameterObject>>? = null,
    @field:JsonIgnore
    private val extensions: Extensions = Extensions(),
): HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    /**
     * Null successActions give an empty list. Each entry is either converted directly or resolved
     * first, and all of it runs inside attempt with the ON-SUCCESS breadcrumb.
     */
    fun resolveSuccessActions(arazzoObject: ArazzoObject): List<ArazzoSuccessAction> = attempt(breadCrumb = "ON-SUCCESS") {
        successActions?.map {
            // Falls back to an empty ComponentsObject so resolve always has something to search.
            // It is re-evaluated for every entry, not once per call.
            val components = arazzoObject.components ?: ComponentsObject()
            when (it) {
                is RefOrValue.Value -> it.value.toSuccessAction()
                is RefOrValue.Reference -> {
                    val successAction = it.resolve(components)
                    // resolve can return a component of any kind, so a reference that points at
                    // the wrong component type fails here with the expected and actual class names
                    // instead of failing later on a cast.
                    if (successAction !is SuccessActionObject)
                        throw IllegalArgumentException("Could not resolve reference ${it.reference}, expected ${SuccessActionObject::class.simpleName ?: "unknown type"} but got ${successAction.javaClass.simpleName ?: "null"}")
                    successAction.toSuccessAction()
                }
            }
        } ?: emptyList()
    }

    /**
     * Follows the same pattern as resolveSuccessActions, with the ON-FAILURE breadcrumb and a type
     * check against FailureActionObject.
     */
    fun resolveFailureActions(arazzoObject: ArazzoObject): List<FailureAction> = attempt(breadCrumb = "ON-FAILURE") {
        failureActions?.map {
            val components = arazzoObject.components ?: ComponentsObject()
            when (it) {
                is RefOrValue.Value -> it.value.toFailureAction()
                is RefOrValue.Reference -> {
                    val failureAction = it.resolve(components)
                    if (failureAction !is FailureActionObject)
                        throw IllegalArgumentException("Could not resolve reference ${it.reference}, expected ${FailureActionObject::class.simpleName ?: "unknown type"} but got ${failureAction.javaClass.simpleName ?: "null"}")
                    failureAction.toFailureAction()
                }
            }
        } ?: emptyList()
    }

    /**
     * Follows the same pattern for parameters, with the PARAMETERS breadcrumb and a check that
     * each reference resolves to a ParameterObject.
     */
    fun resolveParameters(arazzoObject: ArazzoObject): List<StepParameter> = attempt(breadCrumb = "PARAMETERS") {
        parameters?.map {
            val components = arazzoObject.components ?: ComponentsObject()
            when (it) {
                is RefOrValue.Value -> it.value.toParameter()
                is RefOrValue.Reference -> {
                    val parameter = it.resolve(components)
                    if (parameter !is ParameterObject)
                        throw IllegalArgumentException("Could not resolve reference ${it.reference}, expected ${ParameterObject::class.simpleName ?: "unknown type"} but got ${parameter.javaClass.simpleName ?: "null"}")
                    parameter.toParameter()
                }
            }
        } ?: emptyList()
    }

    /**
     * Returns null when the workflow declares no inputs. Otherwise it parses the schema together
     * with the shared component inputs, so references between them can resolve.
     */
    fun inputSchemaToRalraroPattern(arazzoObject: ArazzoObject): Pattern? = attempt(breadCrumb = "INPUTS") {
        val inputsSchema = inputs ?: return@attempt null
        // OpenApiSpecification works on an OpenAPI object, so the inputs schema is registered there under the workflowId
        val wrappedAroundOpenApi = OpenAPI().apply {
            components = Components().apply {
                // With +, the right-hand entry wins on a key clash. If component inputs hold "a"
                // and "pay" and workflowId is "pay", this workflow's own schema replaces the
                // shared "pay".
                schemas = (arazzoObject.components?.inputs ?: emptyMap()) + (workflowId to inputsSchema)
            }
        }
        val openApiObject = OpenApiSpecification(
            fileName = "Arazzo.inputs",
            openApiSpec = wrappedAroundOpenApi,
            logger = ArazzoWorkflowUtils.logStrategy()
        ).parseUnreferencedSchemas()
        // The workflow's schema is read back by workflowId with pattern delimiters added. Kotlin's
        // getValue throws if the key is absent.
        openApiObject.getValue(workflowId.withPatternDelimiters())
    }

    companion object {
        fun from(workflow: ArazzoWorkflow, skipSteps: Boolean = false): WorkflowObject {
            // An AnyValuePattern carries no constraint, so inputs stay null. Any other pattern
            // becomes a Schema through a throwaway HTTP Feature.
            val inputs = when (val inputs = workflow.inputs) {
                is AnyValuePattern -> null
                else -> Feature(name = "throwAway", ralraroProtocol = RalraroProtocol.HTTP).toOpenApiSchema(inputs)
            }

            // With skipSteps set, the workflow is built with an empty steps list.
            val steps = if (skipSteps) emptyList() else workflow.steps.map { StepObject.from(it) }

            // Every action and parameter is wrapped as an inline RefOrValue value, so objects
            // built here never contain references.
            val successActions = workflow.successActions.map { RefOrValue(SuccessActionObject.from(it)) }

            val failureActions = workflow.failureActions.map { RefOrValue(FailureActionObject.from(it)) }

            val parameters = workflow.parameters.map { RefOrValue(ParameterObject.from(it)) }

            return WorkflowObject(
                workflowId = workflow.workflowId,
                summary = workflow.summary,
                description = workflow.description,
                inputs = inputs,
                outputs = workflow.outputs,
                dependsOn = workflow.dependsOn,
                steps = steps,
                successActions = successActions,
                failureActions = failureActions,
                parameters = parameters,
            )
        }
    }
}
