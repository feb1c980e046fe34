/*
 * Models one Arazzo workflow step as Jackson binds it, and converts it to and from the domain step
 * types. The resolve methods pick apart the operationId, operationPath or channelPath strings to
 * find the source API name and operation id. They also turn inline or referenced parameters and
 * actions into domain objects, looking references up in the enclosing ArazzoObject's components.
 * The companion `from` goes the other way, writing the operation reference in the same dotted form
 * the resolvers parse back.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.arazzo.internal.d.ArazzoStep
import io.ralraro.arazzo.internal.d.AsyncApiStep
import io.ralraro.arazzo.internal.d.Criterion
import io.ralraro.arazzo.internal.d.FailureAction
import io.ralraro.arazzo.internal.d.IdUtils
import io.ralraro.arazzo.internal.d.OpenApiStep
import io.ralraro.arazzo.internal.d.Parameter
import io.ralraro.arazzo.internal.d.SuccessAction
import io.ralraro.core.pattern.ContractException

/**
 * Only stepId is required when deserializing. Every other property may be absent and then stays
 * null, which the resolve methods treat as an empty list or as no value.
 */
data class StepObject(
    @param:JsonProperty("description", required = false) @get:JsonProperty("description", required = false)
    val description: String? = null,
    @param:JsonProperty("stepId", required = true) @get:JsonProperty("stepId", required = true)
    val stepId: String,
    @param:JsonProperty("operationId", required = false) @get:JsonProperty("operationId", required = false)
    val operationId: String? = null,
    @param:JsonProperty("operationPath", required = false) @get:JsonProperty("operationPath", required = false)
    val operationPath: String? = null,
    @param:JsonProperty("channelPath", required = false) @get:JsonProperty("channelPath", required = false)
    val channelPath: String? = null,
    @param:JsonProperty("action", required = false) @get:JsonProperty("action", required = false)
    val action: StepObjectAction? = null,
    @param:JsonProperty("fork", required = false) @get:JsonProperty("fork", required = false)
    val fork: Boolean? = null,
    @param:JsonProperty("join", required = false) @get:JsonProperty("join", required = false)
    val join: JoinOption? = null,
    @param:JsonProperty("timeout", required = false) @get:JsonProperty("timeout", required = false)
    val timeout: Long? = null,
    @param:JsonProperty("correlationId", required = false) @get:JsonProperty("correlationId", required = false)
    val correlationId: ExpressionOrValue? = null,

    @param:JsonProperty("workflowId", required = false) @get:JsonProperty("workflowId", required = false)
    val workflowId: String? = null,
    @param:JsonProperty("parameters", required = false) @get:JsonProperty("parameters", required = false)
    val parameters: List<RefOrValue<ParameterObject>>? = null,
    @param:JsonProperty("requestBody", required = false) @get:JsonProperty("requestBody", required = false)
    val requestBody: RequestBodyObject? = null,
    @param:JsonProperty("successCriteria", required = false) @get:JsonProperty("successCriteria", required = false)
    val successCriteria: List<CriterionObject>? = null,
    @param:JsonProperty("onSuccess", required = false) @get:JsonProperty("onSuccess", required = false)
    val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    @param:JsonProperty("onFailure", required = false) @get:JsonProperty("onFailure", required = false)
    val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    @param:JsonProperty("outputs", required = false) @get:JsonProperty("outputs", required = false)
    val outputs: Map<String, ArazzoExpression>? = null,
) {
    // The API name is the second dot-separated segment, e.g. $sourceDescriptions.<api>.<id>
    fun resolveSourceApiName(): String? {
        // The branches are tried in order: operationId wins over operationPath, which wins over
        // channelPath. For an operationId that strips to "sourceDescriptions.petApi.getPet", the
        // split gives three parts and "petApi" is returned.
        return when {
            operationId != null -> {
                val id = IdUtils.strip(operationId).split(".")
                // Exactly three dot-separated segments are required. A value with two or four
                // segments fails here instead of returning a wrong segment.
                if (id.size != 3)
                    throw ContractException("Invalid operation id", operationId)
                else
                    id.getOrNull(1)
            }
            operationPath != null -> {
                // The marker must occur exactly once. For
                // "$sourceDescriptions.petApi.url#/paths/~1pets" the prefix
                // "$sourceDescriptions.petApi.url" splits on dots and yields "petApi". A prefix
                // with no dot yields null rather than throwing.
                val path = operationPath.split("#/paths/")
                if (path.size != 2)
                    throw ContractException("Invalid operation path", operationPath)
                else
                    path[0].split(".").getOrNull(1)
            }
            channelPath != null -> {
                // Same parsing as for operationPath, but the prefix is split off at the channels
                // marker.
                val path = channelPath.split("#/channels/")
                if (path.size != 2)
                    throw ContractException("Invalid channel path", channelPath)
                else
                    path[0].split(".").getOrNull(1)
            }
            else -> {
                // A step with none of the three references set fails with
                // IllegalArgumentException, not ContractException, so callers catching only one of
                // them will miss this case.
                throw IllegalArgumentException("No source API name found for step ${stepId}")
            }

        }
    }

    // Returns the third dotted segment, for example "getPet" from
    // "sourceDescriptions.petApi.getPet". It returns null when only a path is set and does not
    // derive an id from the path.
    fun resolveOperationId(): String? {
        val id = operationId ?: return null
        if (IdUtils.strip(id).split(".").size != 3)
            throw ContractException("Invalid operation id", id)
        else
            return IdUtils.strip(id).split(".")[2]

    }

    // The raw path string is returned without parsing. operationPath takes precedence if both
    // paths are set.
    fun resolvePath(): String? {
        val path = operationPath
        if (path != null) return path

        val channelPath = channelPath
        if (channelPath != null) return channelPath

        return null
    }

    // An inline value is used as is. Otherwise the reference is resolved against the document's
    // components, or against an empty ComponentsObject when the document has none. A null
    // reference, or one that resolves to another type, throws. Output order matches onSuccess.
    fun resolveSuccessActions(arazzoObject: ArazzoObject): List<SuccessAction> {
        val actions = this.onSuccess ?: return emptyList()
        return actions.map {
            val resolved = it.value ?: run {
                val components = arazzoObject.components ?: ComponentsObject()
                val resolved = it.reference?.resolve(components)
                resolved as? SuccessActionObject ?: throw IllegalArgumentException("Could not resolve reference ${it.reference}, expected ${SuccessActionObject::class.simpleName ?: "unknown type"} but got ${resolved?.javaClass?.simpleName ?: "null"}")
            }
            resolved.toSuccessAction()
        }
    }

    // Works like resolveSuccessActions, but expects FailureActionObject entries from onFailure.
    fun resolveFailureActions(arazzoObject: ArazzoObject): List<FailureAction> {
        val actions = this.onFailure ?: return emptyList()
        return actions.map {
            val resolved = it.value ?: run {
                val components = arazzoObject.components ?: ComponentsObject()
                val resolved = it.reference?.resolve(components)
                resolved as? FailureActionObject ?: throw IllegalArgumentException("Could not resolve reference ${it.reference}, expected ${FailureActionObject::class.simpleName ?: "unknown type"} but got ${resolved?.javaClass?.simpleName ?: "null"}")
            }
            resolved.toFailureAction()
        }
    }

    // Works like resolveSuccessActions for parameters, so a reference to a non-parameter component
    // throws.
    fun resolveParameters(arazzoObject: ArazzoObject): List<Parameter> {
        val params  = this.parameters ?: return emptyList()
        return params.map {
            val resolved = it.value ?: run {
                val components = arazzoObject.components ?: ComponentsObject()
                val resolved = it.reference?.resolve(components)
                resolved as? ParameterObject ?: throw IllegalArgumentException("Could not resolve reference ${it.reference}, expected ${ParameterObject::class.simpleName ?: "unknown type"} but got ${resolved?.javaClass?.simpleName ?: "null"}")
            }
            resolved.toParameter()
        }
    }

    // Criteria are never references, so each one is converted directly and order is kept.
    fun resolveCriteria(arazzoObject: ArazzoObject): List<Criterion> {
        val criteria = this.successCriteria ?: return emptyList()
        return criteria.map {
            it.toCriteria()
        }
    }

    companion object {
        /**
         * The operationId is written as "$sourceDescriptions.<apiName>.<id>" so the resolvers can
         * split it back into three segments. The step's path goes to operationPath or channelPath,
         * depending on the step type, only when there is no operationId. With skipDecisions,
         * criteria and actions become empty lists, not null. Parameters are always wrapped as
         * inline values, never as references.
         */
        fun from(arazzoStep: ArazzoStep, skipDecisions: Boolean = false): StepObject {
            return StepObject(
                stepId = arazzoStep.stepId,
                description = arazzoStep.description,
                operationId = arazzoStep.operationId?.let { "\$sourceDescriptions.${arazzoStep.sourceDescription.apiName}.$it" },
                operationPath = if (arazzoStep is OpenApiStep && arazzoStep.operationId == null) arazzoStep.path else null,
                channelPath = if (arazzoStep is AsyncApiStep && arazzoStep.operationId == null) arazzoStep.path else null,
                action = if (arazzoStep is AsyncApiStep) arazzoStep.action else null,
                fork = arazzoStep.fork,
                join = arazzoStep.join,
                timeout = arazzoStep.timeout,
                correlationId = if (arazzoStep is AsyncApiStep) arazzoStep.correlationId else null,
                workflowId = arazzoStep.workflowId,
                parameters = arazzoStep.parameters.map { _param ->  RefOrValue(value = ParameterObject.from(_param)) },
                requestBody = arazzoStep.requestBody,
                successCriteria = if (skipDecisions) emptyList() else arazzoStep.successCriteria.map { _criter -> CriterionObject.from(_criter) },
                onSuccess = if (skipDecisions) emptyList() else arazzoStep.onSuccess.map { _action -> RefOrValue(value = SuccessActionObject.from(_action)) },
                onFailure = if (skipDecisions) emptyList() else arazzoStep.onFailure.map { _action -> RefOrValue(value = FailureActionObject.from(_action)) },
                outputs = arazzoStep.outputs,
            )
        }
    }

}
