/*
 * Wraps one GrpcStep for workflow generation and looks up its RPC method once, resolving the
 * response and request patterns one hop with the method's resolver. applyInputs and applyOutputs
 * register those patterns with a RequestRegistry, each with a lambda that turns a later binding
 * into a Mutation. buildSteps then folds such mutations into copies of the wrapped step.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.core.pattern.resolvedHop

/**
 * A gRPC step in workflow generation: it offers the response message as step outputs, asks for
 * the request message, and writes the resolved bindings back onto the step.
 */
internal class RpcStep(private val step: GrpcStep) : WorkflowStep {
    override val stepId: String = step.stepId
    private val rpc = step.apiData.findRpcMethod(step).rpc

    override fun applyInputs(registry: RequestRegistry): RequestRegistry {
        // Every output expression for this step shares this prefix, e.g. "$steps.login.outputs"
        // for stepId "login".
        val prefix = "\$steps.$stepId.outputs"
        val body = resolvedHop(rpc.responsePattern, rpc.resolver)
        val outputs = listOf(
            OutputPattern(prefix, "response.body", body) { Mutation.AddOutput.create(stepId, "response.body", body, it) }
        )
        // The step's declared output keys and its lenient flag are passed with the single
        // response.body output.
        return registry.addSteps(stepId, step.isLenient, prefix, outputs, step.outputs.keys)
    }

    override fun applyOutputs(registry: RequestRegistry): RequestRegistry {
        val body = resolvedHop(rpc.requestPattern, rpc.resolver)
        // The payload mutation carries no content type, so the request body built from it has a
        // null content type.
        return registry.addRequest(stepId, body) { Mutation.SetPayload.create(stepId, null, it) }
    }

    /**
     * MultiMutations recurse through a fresh wrapper around the current step, so nested mutations
     * build on the changes already applied.
     */
    override fun buildSteps(previousExpressions: List<Mutation>): GrpcStep {
        // Mutations apply in list order, each on the step left by the previous one.
        return previousExpressions.fold(step) { current, mutation ->
            when (mutation) {
                is Mutation.AddOutput -> current.copy(outputs = mutation.withOutput(current.outputs))
                is Mutation.SetPayload -> withRequestBody(current, mutation.contentType, mutation.resolvedRequest.resolution, mutation.resolvedRequest.distinctKeys)
                is Mutation.MultiMutations -> RpcStep(current).buildSteps(mutation.mutations)
                is Mutation.CustomMutation<*> -> mutation.apply(current)
                is Mutation.AddParameter -> throw IllegalArgumentException("A parameter binding cannot be applied to a gRPC step")
                is BindGraphQLArgument -> throw IllegalArgumentException("A GraphQL argument binding cannot be applied to a gRPC step")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun withRequestBody(step: GrpcStep, contentType: String?, resolution: Any?, keys: List<String>): GrpcStep {
        // Any earlier request body is replaced by a Single one. dependsOn keeps its existing order
        // and adds each new key once, e.g. [a] plus [b, a] gives [a, b].
        val body = RpcRequestBody.Single(RequestBodyObject(contentType, payload = ArazzoValue.from(resolution)))
        return step.copy(
            requestBody = body as RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject>,
            dependsOn = (step.dependsOn.orEmpty() + keys).distinct()
        )
    }
}
