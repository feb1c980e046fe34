/*
 * Builds partial example records for one async send or receive step of a workflow. On each run,
 * the step's operation and success criteria are resolved against the context. The record already
 * matching that exchange is updated, or a new one is created, and it then receives the step's
 * request body, parameters and correlation value. Values generated from a combined
 * header-and-payload message pattern are then written for each assertion path and each declared
 * output. Outputs are also stored in the context, and a failure at any point returns the inputs
 * unchanged or skips only that one path.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.conversion.lastSegment
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.arazzo.internal.workflow.StepBinding
import io.ralraro.async.api.CorrelationLocation
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.Value

internal class ExampleStepGenerator(
    override val workflow: ArazzoWorkflow,
    override val step: AsyncStep,
    private val patternFactory: ConditionResolver,
) : StepRunner<AsyncStep> {

    private val action = step.action
    /**
     * Built once per generator from all success criteria combined; each run resolves it against
     * that run's context.
     */
    private val operationSource = step.apiData.startResolution(step, CriteriaCombiner.combineAll(step.successCriteria), patternFactory)

    override fun run(context: ExtendedContext, records: List<PartialExample<ArazzoStep>>): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        // When no operation resolves for this context, the records pass through untouched.
        val (operation, criteria) = resolveValue(context, operationSource) ?: return Pair(context, records)
        // Any exception while building the record is logged at debug level, and the caller gets
        // back its own context and records instead of the exception.
        return runCatching {
            applyExchange(context, records, operation, criteria)
        }.getOrElse {
            logger.debug(it, "Failed to generate partial example data for step ${step.stepId}")
            Pair(context, records)
        }
    }

    private fun applyExamples(operation: OperationDTO, partial: AsyncPartialExampleData, context: ExtendedContext, criteria: Assertion?): Pair<ExtendedContext, AsyncPartialExampleData> {
        var currentPartial = partial
        val (messagePattern, assertions) = buildPatternFor(operation, criteria)

        // For each assertion path, a value is generated from the sub-pattern at that path and
        // written into the partial; the second element of each entry is not read.
        assertions.forEach { (outputPath, _) ->
            runCatching {
                val pattern = StepRunner.bodyMatcher.resolvePath(messagePattern, step.resolver, outputPath)
                // The resolver copy carries the path as its dictionaryLookupPath for this one
                // generation only.
                val generated = step.resolver.copy(dictionaryLookupPath = outputPath).generate(pattern)
                currentPartial = applyMessageValue(currentPartial, outputPath, generated)
            }.onFailure { err -> logger.debug(err) }
        }

        var currentContext = context
        // The partial and the context are replaced together only after every step for an output
        // succeeds, so a failure leaves neither of them half-updated.
        step.outputs.toArazzoExpressions().forEach { (name, expr) ->
            runCatching {
                val outputPath = expr.strip()
                val pattern = StepRunner.bodyMatcher.resolvePath(messagePattern, step.resolver, outputPath)
                val generated = step.resolver.copy(dictionaryLookupPath = outputPath).generate(pattern)
                val updatedPartial = applyMessageValue(currentPartial, expr.expression, generated)
                // Example: step "pay" with output "id" is stored under "steps.pay.outputs.id".
                val updatedContext = currentContext.withValue("steps.${step.stepId}.outputs.$name", generated)
                currentPartial = updatedPartial
                currentContext = updatedContext
            }.onFailure {
                logger.debug(it)
            }
        }
        return Pair(currentContext, currentPartial)
    }

    private fun buildPatternFor(operation: OperationDTO, assertion: Assertion?): ConditionAdjustedPattern {
        // The pattern is shaped as message, then header or payload, so that output paths such as
        // message.payload.x resolve against it.
        val messagePattern = buildMessagePattern(operation, step.resolver)
        return matchOutputs(messagePattern, assertion, step.resolver, patternFactory)
    }

    private fun applyExchange(context: ExtendedContext, records: List<PartialExample<ArazzoStep>>, operation: OperationDTO, criteria: Assertion?): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        // A record matches when it is async and belongs to the same action and operation. A match
        // is first re-bound to this step; otherwise a send or receive record is created from
        // context.baseName. Either way, the request body is applied before the generated example
        // values.
        return records.updateOrAppend(
            matches = { it is AsyncPartialExampleData && it.matchesExchange(action, operation) },
            update = { (it as AsyncPartialExampleData).withStepAction(step, action, operation) },
            apply = { partial -> applyExamples(operation, applyRequestBody(context, partial as AsyncPartialExampleData, operation), context, criteria) },
            create = {
                when (action) {
                    StepObjectAction.Send -> AsyncPartialExampleData.forSend(step, operation, context.baseName)
                    StepObjectAction.Receive -> AsyncPartialExampleData.forReceive(step, operation, context.baseName)
                }
            }
        )
    }

    private fun applyRequestBody(context: ExtendedContext, partial: AsyncPartialExampleData, operation: OperationDTO): AsyncPartialExampleData {
        // Placeholders are filled by looking up each variable name in the context.
        val localResolver = PlaceholderResolver(
            resolverFunction = { variableName -> context.lookupValue(variableName) }
        )
        val payload = step.requestBody?.resolvePayload()?.let { localResolver.resolve(it) }
        val parameters = resolveParameters(localResolver)
        // Without a request body, the partial stays as it was; otherwise the payload goes to the
        // send or receive side according to the action.
        val withPayload = when (action) {
            StepObjectAction.Send -> payload?.let(partial::withSendPayload) ?: partial
            StepObjectAction.Receive -> payload?.let(partial::withReceivePayload) ?: partial
        }
        var result = withPayload
        // Each parameter is added as a request parameter at its declared location, whichever the
        // action is.
        parameters.forEach { parameter ->
            result = result.withRequestParameter(parameter.name, parameter.value.toValue(), parameter.type)
        }
        // Correlation is applied only when the step has a correlationId and a binding exists for
        // this operation and action.
        val correlation = step.correlationId ?: return result
        val binding = StepBinding.from(operation, result.step, action) ?: return result
        val correlationValue = localResolver.resolve(correlation.toValue())
        // Both branches write to the response or receive side, even for a send step. A header is
        // named by the binding path's last segment, and a payload value is set at the binding
        // path.
        return when (binding.location) {
            CorrelationLocation.HEADER -> result.withResponseParameter(binding.path.lastSegment(), correlationValue, ParameterLocation.HEADER)
            CorrelationLocation.PAYLOAD -> result.withReceivePayload(StepRunner.pathMatcher.setAtPath(result.receivePayloadValue, binding.path, correlationValue))
        }
    }

    private fun buildMessagePattern(operation: OperationDTO, resolver: Resolver): JSONObjectPattern {
        return JSONObjectPattern(
            pattern = mapOf(
                "message" to JSONObjectPattern(
                    pattern = mapOf(
                        "header" to resolvedHop(operation.headersPattern, resolver),
                        "payload" to resolvedHop(operation.payloadPattern, resolver)
                    )
                )
            )
        )
    }

    private fun applyMessageValue(partial: AsyncPartialExampleData, path: String, value: Value): AsyncPartialExampleData {
        // Any path containing "message.header" is treated as a header, and the header name is
        // taken from the path.
        if (path.contains("message.header")) {
            val headerName = extractHeaderKey(path)
            return when (action) {
                StepObjectAction.Send -> partial.withRequestParameter(headerName, value, ParameterLocation.HEADER)
                StepObjectAction.Receive -> partial.withResponseParameter(headerName, value, ParameterLocation.HEADER)
            }
        }

        // Example: "message.payload.order.id" becomes "order.id", which is then set inside the
        // payload for the action's side.
        val payloadPath = path.toExpressionName()
            .removePrefix("message.payload")
            .removePrefix(".")
        return when (action) {
            StepObjectAction.Send -> partial.withSendPayload(StepRunner.pathMatcher.setAtPath(partial.sendPayloadValue, payloadPath, value))
            StepObjectAction.Receive -> partial.withReceivePayload(StepRunner.pathMatcher.setAtPath(partial.receivePayloadValue, payloadPath, value))
        }
    }

    /**
     * The first two segments are dropped, and exactly one key segment must remain. For example,
     * "message.header.traceId" gives "traceId", while a deeper or index path throws, and the
     * caller's loop catches and logs it.
     */
    private fun extractHeaderKey(path: String): String {
        return PointerSegment.parseSegments(path.toExpressionName())
            .drop(2)
            .singleOrNull()
            ?.let { it as? PointerSegment.KeySegment }
            ?.key
            ?: throw IllegalArgumentException("Invalid path: $path. Expected a single key after \"message.header\"")
    }

    // Applies the first matching item (after updating it), or a newly created item appended to the list.
    private fun <T, U> List<T>.updateOrAppend(
        matches: (T) -> Boolean,
        update: (T) -> T,
        apply: (T) -> Pair<U, T>,
        create: () -> T,
    ): Pair<U, List<T>> {
        // Only the first matching item is touched; later matches stay as they are.
        val index = indexOfFirst(matches)
        return if (index == -1) {
            val (result, created) = apply(create())
            result to (this + created)
        } else {
            // The work is done on a copy, so the receiver list is never mutated, and the replaced
            // item keeps its index.
            val items = toMutableList()
            val (result, applied) = apply(update(items[index]))
            items[index] = applied
            result to items.toList()
        }
    }
}
