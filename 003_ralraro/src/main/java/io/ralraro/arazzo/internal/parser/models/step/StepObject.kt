/*
 * Models a parsed Arazzo workflow step and turns its raw fields into runtime values. A custom
 * deserializer routes the step's JSON to an AsyncAPI or OpenAPI variant. The resolve methods each
 * take the whole ArazzoObject so that referenced parameters and actions can be looked up in its
 * components. Lists absent from the step resolve to empty lists rather than null, and a companion
 * factory builds the matching variant back from a runtime ArazzoStep.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.cleanup
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.core.pattern.ContractException

@JsonDeserialize(using = StepObject.Companion.StepObjectDeserializer::class)
internal sealed interface StepObject {
    val stepId: String
    val description: String?
    val operationId: String?
    val dependsOn: List<String>?
    val timeout: Long?
    val workflowId: String?
    val parameters: List<RefOrValue<ParameterObject>>?
    val requestBody: RequestBodyObject?
    val successCriteria: List<CriterionObject>?
    val onSuccess: List<RefOrValue<SuccessActionObject>>?
    val onFailure: List<RefOrValue<FailureActionObject>>?
    val outputs: Map<String, ArazzoExpression>?

    fun resolveSourceApiName(): String?
    fun resolvePath(): String?

    fun resolveOperationId(): String? {
        // A null operationId yields null. Otherwise the cleaned id must split on dots into exactly
        // three segments and the third is returned, so a cleaned a.b.getPet gives getPet while
        // a.getPet throws ContractException.
        return operationId?.let {
            val segments = it.cleanup().split(".")
            if(segments.size != 3) {
                throw ContractException("Invalid operation id", it)
            }
            it.cleanup().split(".")[2]
        }
    }

    /**
     * An inline value wins over a reference. A reference is resolved against the document's
     * components, or against an empty ComponentsObject when there are none. Anything that is not a
     * SuccessActionObject, including null, raises IllegalArgumentException.
     */
    fun resolveSuccessActions(arazzoObject: ArazzoObject): List<SuccessAction> {
        val actions = onSuccess

        return actions?.map { successAction ->
            val resolved = if (successAction.value != null) {
                successAction.value as SuccessActionObject
            } else {
                successAction.reference?.resolve(arazzoObject.components ?: ComponentsObject())
            }

            when (resolved) {
                is SuccessActionObject -> resolved
                else -> throw IllegalArgumentException("Could not resolve reference ${successAction.reference}, expected ${SuccessActionObject::class.simpleName?:"unknown type"} but got ${resolved?.let { it::class.java.simpleName }?:"null"}")
            }.toSuccessAction()
        } ?: emptyList()
    }

    /**
     * Uses the same resolution order and failure rule as resolveSuccessActions, but for
     * FailureActionObject entries.
     */
    fun resolveFailureActions(arazzoObject: ArazzoObject): List<FailureAction> {
        val actions = onFailure

        return actions?.map { failureAction ->
            val resolved = if (failureAction.value != null) {
                failureAction.value as FailureActionObject
            } else {
                failureAction.reference?.resolve(arazzoObject.components ?: ComponentsObject())
            }

            when (resolved) {
                is FailureActionObject -> resolved
                else -> throw IllegalArgumentException("Could not resolve reference ${failureAction.reference}, expected ${FailureActionObject::class.simpleName?:"unknown type"} but got ${resolved?.let { it::class.java.simpleName }?:"null"}")
            }.toFailureAction()
        } ?: emptyList()
    }

    /**
     * Parameters follow the same inline-first, then component-reference lookup, and fail when the
     * result is not a ParameterObject.
     */
    fun resolveParameters(arazzoObject: ArazzoObject): List<Parameter> {
        val params = parameters

        return params?.map { parameterObject ->
            val resolved = if (parameterObject.value != null) {
                parameterObject.value as ParameterObject
            } else {
                parameterObject.reference?.resolve(arazzoObject.components ?: ComponentsObject())
            }

            when (resolved) {
                is ParameterObject -> resolved
                else -> throw IllegalArgumentException("Could not resolve reference ${parameterObject.reference}, expected ${ParameterObject::class.simpleName?:"unknown type"} but got ${resolved?.let { it::class.java.simpleName }?:"null"}")
            }.toParameter()
        } ?: emptyList()
    }

    /**
     * Criteria are converted directly, with no reference lookup, since they are held inline as
     * CriterionObject.
     */
    fun resolveCriteria(arazzoObject: ArazzoObject): List<Criteria> {
        val rawSuccessCriteria = successCriteria
        return rawSuccessCriteria?.map { criterion ->
            criterion.toCriteria()
        } ?: emptyList()
    }

    companion object {
        /**
         * Picks the variant from the runtime step's subtype, and skipDecisions is passed through
         * unchanged to that variant's own factory.
         */
        fun from(arazzoStep: ArazzoStep, skipDecisions: Boolean = false): StepObject {
            return when(arazzoStep) {
                is HttpStep -> OpenApiStepObject.from(arazzoStep, skipDecisions)
                is AsyncStep -> AsyncApiStepObject.from(arazzoStep, skipDecisions)
            }
        }

        object StepObjectDeserializer : JsonDeserializer<StepObject>() {
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): StepObject {
                val jsonNode = p.codec.readTree<JsonNode>(p)

                // The whole node is read first so it can be inspected. Any step with an action key
                // becomes an AsyncApiStepObject, and every other step becomes an
                // OpenApiStepObject.
                return when {
                    jsonNode.has("action") -> p.codec.treeToValue(jsonNode, AsyncApiStepObject::class.java)!!
                    else -> p.codec.treeToValue(jsonNode, OpenApiStepObject::class.java)!!
                }
            }
        }
    }
}
