/*
 * Turns one asynchronous workflow step into registry entries and later into an updated copy of
 * that step. The constructor resolves the step's operation once. toOptional registers the step's
 * message headers and payload, or its correlation data for Send steps, as fields that later steps
 * can read. buildRequests registers the patterns this step must fill in: headers and payload, or
 * for Receive steps a deferred result value. Each registration carries a callback that turns a
 * resolved entry into a Mutation. applyActions then folds those mutations over the wrapped step,
 * each seeing the result of the ones before it.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.async.ActionType
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.async.StepResolver
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.arazzo.internal.request.ResolvedRequest
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.arazzo.internal.path.lastSegment
import io.ralraro.arazzo.internal.path.lastSegmentOrFirstElement
import io.ralraro.arazzo.internal.pathpattern.PathValueResolver
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

internal class StepBuilder(
    private val step: AsyncStep,
) : StepRequestBuilder {

    override val stepId: String = step.stepId
    private val optional = step.isOptional
    /**
     * Assumes apiData2 is a StepResolver and that it returns an OperationDTO; other types throw
     * ClassCastException during construction, including for StepBuilder(acc) in applyActions.
     */
    private val operation = (step.apiData2 as StepResolver).resolve(step) as OperationDTO
    private val action = step.action

    override fun toOptional(registry: RequestRegistry): RequestRegistry {
        // For Send steps only the correlation data is exposed, under its own prefix rather than
        // under outputs. With no correlation data the registry is returned unchanged.
        if (action == StepObjectAction.Send) {
            val correlationData = AsyncCorrelationData.retrieveCorrelationData(operation, step, action) ?: return registry
            val resultKey = correlationData.prefix(step.stepId)
            return registry.addField(stepId, optional, resultKey, correlationData.whenPatternPresent()) { sendMessageResult(this, correlationData, it) }
        }

        val resultKey = "\$steps.${step.stepId}.outputs"
        val contentPattern = resolvedHop(operation.payloadPattern, step.resolver3)
        // The "(header)" type alias is applied only to this copy; the operation's own headers
        // pattern keeps its alias.
        val headersPattern = (operation.headersPattern!! as JSONObjectPattern).copy(typeAlias = "(header)")

        var updatedRegistry = registry
        // Headers and payload are registered under the same result key. Each is skipped when there
        // is nothing to read: an empty header map, or a NullPattern payload.
        if(headersPattern.pattern.isNotEmpty()) {
            updatedRegistry = updatedRegistry.addField(stepId, optional, resultKey, headersPattern) { headerMessageResult(this, headersPattern, it) }
        }
        if (contentPattern !is NullPattern) {
            updatedRegistry = updatedRegistry.addField(step.stepId, optional, resultKey, contentPattern) { payloadMessageResult(this, contentPattern, it) }
        }
        return updatedRegistry
    }

    override fun buildRequests(registry: RequestRegistry): RequestRegistry {
        // A Receive step fills in only a deferred result value built from its correlation data; it
        // gets no headers or request body.
        if (action == StepObjectAction.Receive) {
            val correlationData = AsyncCorrelationData.retrieveCorrelationData(operation, step, action) ?: return registry
            return registry.addPattern(step.stepId, correlationData.whenPatternPresent()) { receiveDeferredResult(this, it) }
        }
        // Other actions look up correlation data for the reverse action. When some is found, it is
        // merged into both the headers and the payload, so the filled request carries the
        // correlation values.
        val correlationData = AsyncCorrelationData.retrieveCorrelationData(operation, step, action.reverse())
        val headerRequests = headerPatternsFor(operation, correlationData)
        val payloadPattern = resolvedHop(operation.payloadPattern, step.resolver3)
        val contentPattern = correlationData?.withCorrelation(payloadPattern) ?: payloadPattern

        var updatedRegistry = registry
        if(headerRequests.isNotEmpty()) {
            updatedRegistry = updatedRegistry.addAll(step.stepId, headerRequests)
        }
        if (contentPattern !is NullPattern) {
            updatedRegistry = updatedRegistry.addPattern(step.stepId, contentPattern) { receiveResult(this, it) }
        }
        return updatedRegistry
    }

    private fun headerPatternsFor(operation: OperationDTO, correlationData: AsyncCorrelationData?): List<RequestData> {
        val headers = operation.headersPattern!! as JSONObjectPattern
        val pattern = correlationData?.applyToHeaders(headers) ?: headers
        return pattern.pattern.toRequests(ParameterType.HEADER)
    }

    private fun AsyncStep.addOutput(prefix: String, pattern: Pattern, requestData: PatternEntry): AsyncStep {
        // Strips the "$steps.<id>.outputs" part of the registry key, leaving the path inside the
        // message. That path is then joined under the prefix, such as "message.payload", to form
        // the output expression.
        val outputPath = requestData.key.removePrefix("\$steps.${this.stepId}.outputs")
        val resolvedOutputExpression = "$${joinPaths(prefix, outputPath)}"
        val outputName = resolvedOutputExpression.lastSegmentOrFirstElement

        // The first mutation to define an output name wins; later ones for the same name are
        // ignored. Names come from the last path segment, so different paths with equal last
        // segments collide.
        if(outputs.containsKey(outputName)) {
            logger.debug("Output $outputName already exists for step ${this.stepId}")
            return this
        }
        val updatedOutputs = outputs + (outputName to ArazzoExpression(resolvedOutputExpression))

        // When the path cannot be resolved against the pattern, the output is still added but no
        // guard criterion is added.
        val resolvedPath = resolver.resolvePath(pattern, resolver3, outputPath) ?: return copy(outputs = updatedOutputs)
        val fullyQualifiedPath = joinPaths(prefix, resolvedPath)
        val existingCriteria = onSuccess.flatMap { it.criteria } + successCriteria
        val targetCriterion = "${ArazzoExpression(fullyQualifiedPath).toJson()} == null"
        // A new END action is added only when the existing onSuccess and success criteria do not
        // already cover the "== null" check, so repeated outputs do not stack duplicate guards.
        if(StepRequestBuilder.canCriteriaAccess(existingCriteria, targetCriterion)) {
            return copy(outputs = updatedOutputs)
        }

        // End the flow when the resolved output is missing
        val fullyQualifiedName = if(resolvedPath == "[0]") "IsArrayEmpty" else "${resolvedPath.lastSegment}IsMissing"
        return copy(
            onSuccess = onSuccess + SuccessAction(fullyQualifiedName, ActionType.END, criteria = listOf(
                Criteria(targetCriterion, type = CriteriaType.SIMPLE)
            )),
            outputs = updatedOutputs,
        )
    }

    private fun AsyncStep.addRequestBody(mediaType: String, message: ResolvedRequest): AsyncStep {
        val requestBody = RequestBodyObject(
            contentType = mediaType,
            payload = ArazzoValue.from(message.resolution),
        )
        // A null dependsOn counts as empty. The new async dependencies are appended and duplicates
        // are removed, keeping the order in which they first appear.
        return copy(requestBody = requestBody, dependsOn = (dependsOn ?: listOf()).plus(message.asyncDeps).distinct())
    }

    private fun AsyncStep.addParameter(paramName: String, paramSource: ParameterType, value: ResolvedRequest): AsyncStep {
        // Any parameter with the same name and type is dropped before the new one is appended, so
        // the last mutation wins and each name/type pair appears at most once.
        val finalParameters = parameters.filterNot { it.name == paramName && it.type == paramSource } + Parameter(paramName, paramSource, ExpressionOrValue.fromValue(value.resolution))
        return copy(parameters = finalParameters, dependsOn = (dependsOn ?: listOf()).plus(value.asyncDeps).distinct())
    }

    override fun applyActions(actions: List<Mutation>): AsyncStep {
        // The mutations are applied in list order. Nested MultiMutations are applied to the
        // current accumulated step through a new builder, so they see every earlier change.
        return actions.fold(step) { acc, action ->
            when (action) {
                is Mutation.AddOutput -> acc.addOutput(action.prefix, action.pattern, action.requestData)
                is Mutation.SetPayload -> acc.addRequestBody(action.mediaType, action.requestData)
                is Mutation.AddParameter -> acc.addParameter(action.paramName, action.paramSource, action.requestData)
                is Mutation.MultiMutations -> StepBuilder(acc).applyActions(action.mutations)
                is Mutation.CustomMutation -> action.applyTo(acc) as AsyncStep
            }
        }
    }

    companion object {
        /**
         * A single resolver, shared by every StepBuilder, is used in addOutput.
         */
        private val resolver = PathValueResolver()

        private fun headerMessageResult(builder: StepBuilder, pattern: JSONObjectPattern, requestData: PatternEntry): Result<Mutation> {
            return Mutation.AddOutput.create(builder.step.stepId, "message.header", pattern, requestData)
        }

        private fun payloadMessageResult(builder: StepBuilder, pattern: Pattern, requestData: PatternEntry): Result<Mutation> {
            return Mutation.AddOutput.create(builder.step.stepId, "message.payload", pattern, requestData)
        }

        private fun sendMessageResult(builder: StepBuilder, correlationData: AsyncCorrelationData, requestData: PatternEntry): Result<Mutation> {
            // The output is read from the correlation's message source, using its parent pattern
            // rather than the whole message pattern.
            return Mutation.AddOutput.create(builder.step.stepId, correlationData.messageSource, correlationData.readParent(), requestData)
        }

        private fun receiveResult(builder: StepBuilder, requestPatternDetails: ResolvedRequest): Result<Mutation> {
            return Mutation.SetPayload.create(builder.step.stepId, null, requestPatternDetails)
        }

        private fun receiveDeferredResult(builder: StepBuilder, requestPatternDetails: ResolvedRequest): Result<Mutation> {
            // The update is wrapped in a CustomMutation rather than applied directly, so it only
            // takes effect when applyActions reaches it.
            return Result.success(Mutation.CustomMutation(builder.step.stepId, AsyncStep::class) { acc -> acc.withResultValue(requestPatternDetails) })
        }

        /**
         * Unlike addRequestBody, this stores the resolution in the step's value field and leaves
         * requestBody untouched.
         */
        private fun AsyncStep.withResultValue(requestData: ResolvedRequest): AsyncStep {
            return copy(dependsOn = (dependsOn ?: listOf()).plus(requestData.asyncDeps).distinct(), value = ExpressionOrValue.fromValue(requestData.resolution))
        }
    }
}
