/*
 * Models an RPC workflow step that Jackson reads polymorphically, choosing one of four concrete
 * classes from the value of the existing rpcProtocol property. The source API name is taken from
 * the rpcMethod expression, and API data is resolved by step id with no operation id. The
 * with-helpers return a changed copy of whichever concrete class this is.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.step.SourceAdapter

/**
 * JsonDeserializer.None tells Jackson to use its default deserializer for this type, so the
 * subtype selection below decides the concrete class.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "rpcProtocol")
@JsonSubTypes(
    JsonSubTypes.Type(value = GrpcStepObject::class, name = "grpc"),
    JsonSubTypes.Type(value = TwirpStepObject::class, name = "twirp"),
    JsonSubTypes.Type(value = ConnectStepObject::class, name = "connect"),
    JsonSubTypes.Type(value = GrpcWebStepObject::class, name = "grpc-web")
)
sealed interface RpcStepObject : StepObject {
    companion object {
        // Matches "$sourceDescriptions.<source>.<package.Service>/<Method>" and captures the source name
        private val sourceDescRegex = Regex(
            "^\\\$sourceDescriptions\\.([A-Za-z0-9_-]+)(?:\\.[A-Za-z_][A-Za-z0-9_]*)+/[A-Za-z_][A-Za-z0-9_]*$"
        )
    }

    val rpcMethod: String
    /**
     * Its value also selects the subtype during deserialization, as listed above.
     */
    val rpcProtocol: RpcProtocol

    /**
     * Example: "$sourceDescriptions.payments.acme.Billing/Charge" yields "payments", while a value
     * lacking "/Method" or a service part gives null.
     */
    override fun resolveSourceApiName(): String? {
        return sourceDescRegex.matchEntire(rpcMethod)?.groupValues?.get(1)
    }

    override fun resolveApiData(arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>): SourceAdapter<*, *> {
        return resolveStepApiData(stepId = stepId, operationId = null, arazzoObject = arazzoObject, apiData = apiData, step = this)
    }

    /**
     * The when is exhaustive over the sealed subtypes, so a new subtype must get a branch here and
     * in the two helpers below, plus a JsonSubTypes entry.
     */
    fun withSuccessCriteria(criteria: List<CriterionObject>?): RpcStepObject = when (this) {
        is GrpcStepObject -> copy(successCriteria = criteria)
        is TwirpStepObject -> copy(successCriteria = criteria)
        is ConnectStepObject -> copy(successCriteria = criteria)
        is GrpcWebStepObject -> copy(successCriteria = criteria)
    }

    fun withOnSuccess(actions: List<RefOrValue<SuccessActionObject>>?): RpcStepObject = when (this) {
        is GrpcStepObject -> copy(onSuccess = actions)
        is TwirpStepObject -> copy(onSuccess = actions)
        is ConnectStepObject -> copy(onSuccess = actions)
        is GrpcWebStepObject -> copy(onSuccess = actions)
    }

    fun withOnFailure(actions: List<RefOrValue<FailureActionObject>>?): RpcStepObject = when (this) {
        is GrpcStepObject -> copy(onFailure = actions)
        is TwirpStepObject -> copy(onFailure = actions)
        is ConnectStepObject -> copy(onFailure = actions)
        is GrpcWebStepObject -> copy(onFailure = actions)
    }
}
