/*
 * Models one Arazzo workflow as Jackson reads it and turns its parts into runtime objects. Success
 * actions, failure actions and parameters are held as RefOrValue entries, and each resolve method
 * uses the inline value or resolves the reference against the ArazzoObject's components. The
 * inputs schema is merged with the component inputs into an OpenAPI document built only for this
 * step, then parsed into a Pattern keyed by workflowId. The companion rebuilds this model from an
 * ArazzoWorkflow, and unknown JSON keys are kept in an Extensions holder through the any-setter
 * and any-getter pair.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import io.ralraro.core.log.withLogger
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.license.core.RalraroProtocol
import io.swagger.v3.core.util.ModelDeserializer
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema

/**
 * The fields follow the Arazzo workflow keys, and extensions is ignored by normal mapping so that
 * Jackson sends unknown properties through setExtension instead.
 */
data class WorkflowObject(
    @param:JsonProperty(value = "workflowId", required = true)
    val workflowId: String,
    @param:JsonProperty(value = "summary", required = false)
    val summary: String? = null,
    @param:JsonProperty(value = "description", required = false)
    val description: String? = null,
    @param:JsonProperty(value = "inputs", required = false)
    @JsonDeserialize(using = ModelDeserializer::class)
    val inputs: Schema<*>? = null,
    @param:JsonProperty(value = "dependsOn", required = false)
    val dependsOn: List<String>? = null,
    @param:JsonProperty(value = "steps", required = true)
    val steps: List<StepObject> = emptyList(),
    @param:JsonProperty(value = "successActions", required = false)
    val successActions: List<RefOrValue<SuccessActionObject>>? = null,
    @param:JsonProperty(value = "failureActions", required = false)
    val failureActions: List<RefOrValue<FailureActionObject>>? = null,
    @param:JsonProperty(value = "outputs", required = false)
    val outputs: Map<String, ArazzoExpression>? = null,
    @param:JsonProperty(value = "parameters", required = false)
    val parameters: List<RefOrValue<ParameterObject>>? = null,
    @JsonIgnore
    private val extensions: Extensions = Extensions(),
) : HasExtensions {
    /**
     * Jackson calls this for each JSON key that matches no constructor property, so such extension
     * fields are kept in extensions.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    /**
     * Writes the stored extensions back as top-level keys when the object is serialized.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> = extensions.getExtensions()

    /**
     * An inline value is used when present; otherwise the reference is resolved against the
     * document's components, or against an empty ComponentsObject when there are none. A null
     * successActions list gives an empty result, not null.
     */
    fun resolveSuccessActions(arazzoObject: ArazzoObject): List<SuccessAction> {
        @Suppress("UNCHECKED_CAST")
        return successActions?.map {
            val successAction =
                it.value
                    ?: (arazzoObject.components ?: ComponentsObject()).let { components ->
                        val resolved = it.reference?.resolve(components)
                        // The safe cast turns any wrong-typed or null result, including an entry
                        // with neither value nor reference, into an IllegalArgumentException that
                        // names the expected type and the type actually found.
                        resolved as? SuccessActionObject
                            ?: throw IllegalArgumentException(
                                "Could not resolve reference ${it.reference}, expected ${SuccessActionObject::class.simpleName ?: "unknown type"} but got ${resolved?.javaClass?.simpleName ?: "null"}",
                            )
                    }
            successAction.toSuccessAction()
        }.orEmpty()
    }

    /**
     * Follows the same rules as resolveSuccessActions, applied to failure actions and
     * FailureActionObject.
     */
    fun resolveFailureActions(arazzoObject: ArazzoObject): List<FailureAction> {
        @Suppress("UNCHECKED_CAST")
        return failureActions?.map {
            val failureAction =
                it.value
                    ?: (arazzoObject.components ?: ComponentsObject()).let { components ->
                        val resolved = it.reference?.resolve(components)
                        resolved as? FailureActionObject
                            ?: throw IllegalArgumentException(
                                "Could not resolve reference ${it.reference}, expected ${FailureActionObject::class.simpleName ?: "unknown type"} but got ${resolved?.javaClass?.simpleName ?: "null"}",
                            )
                    }
            failureAction.toFailureAction()
        }.orEmpty()
    }

    /**
     * Follows the same rules as resolveSuccessActions, applied to parameters and ParameterObject.
     */
    fun resolveParameters(arazzoObject: ArazzoObject): List<Parameter> {
        @Suppress("UNCHECKED_CAST")
        return parameters?.map {
            val parameter =
                it.value
                    ?: (arazzoObject.components ?: ComponentsObject()).let { components ->
                        val resolved = it.reference?.resolve(components)
                        resolved as? ParameterObject
                            ?: throw IllegalArgumentException(
                                "Could not resolve reference ${it.reference}, expected ${ParameterObject::class.simpleName ?: "unknown type"} but got ${resolved?.javaClass?.simpleName ?: "null"}",
                            )
                    }
            parameter.toParameter()
        }.orEmpty()
    }

    fun inputSchemaToRalraroPattern(arazzoObject: ArazzoObject): Pattern? {
        if (inputs == null) return null
        val schema =
            OpenAPI().apply {
                components =
                    Components().apply {
                        // The map plus operator lets the right side win, so the workflow's own
                        // schema replaces any component input with the same name, while the other
                        // component inputs stay in the same schemas map for the parse.
                        schemas = arazzoObject.components?.inputs.orEmpty() + (workflowId to inputs)
                    }
            }

        // Parsing runs under the ValueUtils log strategy. The lookup wraps workflowId in pattern
        // delimiters to match the keys of the parsed map, and getValue throws
        // NoSuchElementException if that key is missing.
        return withLogger(ValueUtils.logStrategy()) {
            OpenApiSpecification("Arazzo.Inputs", schema)
                .parseUnreferencedSchemas()
                .getValue(workflowId.withPatternDelimiters())
        }
    }

    companion object {
        /**
         * With skipSteps set, the steps list is left empty. The inputs are converted to an OpenAPI
         * schema through a Feature that exists only for that call.
         */
        fun from(
            workflow: ArazzoWorkflow,
            skipSteps: Boolean = false,
        ): WorkflowObject {
            return WorkflowObject(
                workflow.workflowId,
                workflow.summary,
                workflow.description,
                Feature(name = "throwAway", protocol = RalraroProtocol.HTTP).toOpenApiSchema(workflow.inputs),
                workflow.dependsOn,
                if (skipSteps) emptyList() else workflow.steps.map { StepObject.from(it) },
                workflow.successActions.map {
                    RefOrValue(SuccessActionObject.from(it))
                },
                workflow.failureActions.map {
                    RefOrValue(FailureActionObject.from(it))
                },
                workflow.outputs,
                workflow.parameters.map {
                    RefOrValue(ParameterObject.from(it))
                },
            )
        }
    }
}
