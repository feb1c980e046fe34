/*
 * Models one workflow step parsed from an Arazzo document, with a Jackson deserializer that picks
 * the concrete step type from the keys the JSON object holds. After parsing, callers use the
 * resolve methods to turn the raw lists into runtime values. Parameter and action entries are
 * first resolved against the document's components. Each list is built inside attempt with its own
 * breadcrumb, so a failure is tagged with the section it came from. The companion's from goes the
 * other way, turning a runtime ArazzoStep back into a step object.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.SourceAdapter
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.HasExtensions
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.withComponents
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.core.pattern.attempt

@JsonDeserialize(using = StepObject.Companion.StepObjectDeserializer::class)
sealed interface StepObject: HasExtensions {
    val stepId: String
    val description: String?
    val timeout: Long?
    val dependsOn: List<String>?
    val parameters: List<RefOrValue<ParameterObject>>?
    val successCriteria: List<CriterionObject>?
    val onSuccess: List<RefOrValue<SuccessActionObject>>?
    val onFailure: List<RefOrValue<FailureActionObject>>?
    val outputs: Map<String, OutputValue>?

    fun resolveSourceApiName(): String?
    fun resolveApiData(arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>): SourceAdapter<*, *>
    /**
     * A null onSuccess gives an empty list; when the document has no components block an empty
     * ComponentsObject is passed instead, so every entry still goes through withComponents before
     * conversion.
     */
    fun resolveSuccessActions(arazzoObject: ArazzoObject, ): List<ArazzoSuccessAction> = attempt(breadCrumb = "ON-SUCCESS") {
        onSuccess?.map { successAction ->
            val resolvedAction = successAction.withComponents(arazzoObject.components ?: ComponentsObject())
            resolvedAction.toSuccessAction()
        } ?: emptyList()
    }

    fun resolveFailureActions(arazzoObject: ArazzoObject, ): List<FailureAction> = attempt(breadCrumb = "ON-FAILURE") {
        onFailure?.map { failureAction ->
            val resolvedAction = failureAction.withComponents(arazzoObject.components ?: ComponentsObject())
            resolvedAction.toFailureAction()
        } ?: emptyList()
    }

    /**
     * Follows the same flow as the action lists: absent parameters yield an empty list, and each
     * entry is resolved against components before toParameter.
     */
    fun resolveParameters(arazzoObject: ArazzoObject): List<StepParameter> = attempt(breadCrumb = "PARAMETERS") {
        parameters?.map { parameter ->
            val resolvedParameter = parameter.withComponents(arazzoObject.components ?: ComponentsObject())
            resolvedParameter.toParameter()
        } ?: emptyList()
    }

    /**
     * Criteria are converted directly with no components lookup; a null successCriteria list
     * yields an empty list.
     */
    fun resolveCriteria(arazzoObject: ArazzoObject, ): List<Criteria> = attempt(breadCrumb = "SUCCESS-CRITERIA") {
        successCriteria?.map { criterion ->
            criterion.toCriteria()
        } ?: emptyList()
    }

    companion object {
        /**
         * The when has no else branch, so the compiler requires it to cover every ArazzoStep
         * subtype; skipDecisions is passed unchanged to the chosen factory.
         */
        fun from(arazzoStep: ArazzoStep, skipDecisions: Boolean = false): StepObject = when (arazzoStep) {
            is HttpStep -> OpenApiStepObject.from(arazzoStep, skipDecisions)
            is AsyncStep -> AsyncApiStepObject.from(arazzoStep, skipDecisions)
            is GraphQLStep -> GraphQLStepObject.from(arazzoStep, skipDecisions)
            is GrpcStep -> GrpcStepObject.from(arazzoStep, skipDecisions)
        }

        object StepObjectDeserializer: JsonDeserializer<StepObject>() {
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): StepObject {
                // The whole object is read into a tree first so its keys can be inspected before a
                // target class is chosen.
                val node: JsonNode = p.codec.readTree(p)

                // Checks run top to bottom and the first match wins: a node with both
                // graphqlOperation and action becomes a GraphQLStepObject, and a node with none of
                // the listed keys falls back to OpenApiStepObject.
                return when {
                    node.has("graphqlOperation") -> p.codec.treeToValue(node, GraphQLStepObject::class.java)
                    node.has("rpcMethod") || node.has("rpcProtocol") -> p.codec.treeToValue(node, RpcStepObject::class.java)
                    node.has("action") -> p.codec.treeToValue(node, AsyncApiStepObject::class.java)
                    node.has("workflowId") -> p.codec.treeToValue(node, WorkflowStepObject::class.java)
                    else -> p.codec.treeToValue(node, OpenApiStepObject::class.java)
                }
            }
        }
    }
}
