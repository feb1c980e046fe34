/*
 * Adds or refreshes a message example for one Arazzo step's async operation, driven by the
 * bindings gathered so far. The operation and its partitioned criteria are resolved once, at
 * construction. applyActions splits the criteria and continues only when scenarios remain. It then
 * finds or creates the MessageExample for this operation and action, and fills it with the request
 * body, parameters and any payload override resolved from bindings. Next, each declared step
 * output is generated from the response pattern, written into the example and published as a new
 * binding; any failure after the split returns the inputs unchanged.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.AsyncArazzoStep
import io.ralraro.arazzo.internal.async.CriteriaBuilder
import io.ralraro.arazzo.internal.async.KeyNames
import io.ralraro.arazzo.internal.async.ParameterLocation
import io.ralraro.arazzo.internal.async.PartitionedScenarios
import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.arazzo.internal.util.ListMapper
import io.ralraro.arazzo.internal.branch.StepMatcher
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.valuewalk.Arguments
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.async.core.api.CorrelationLocation
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.Value

internal class StepExampleGenerator(
    override val context: Workflow,
    override val step: AsyncArazzoStep,
) : ActionEvaluator {
    /**
     * Resolved eagerly in the constructor, so a failure here escapes the runCatching in
     * applyActions.
     */
    private val operation: OperationDTO = step.operationSource.resolveOperation(step)
    private val criteria: PartitionedScenarios<OperationDTO> =
        step.operationSource.resolveCriteria(step, CriteriaBuilder.fromSuccessCriteria(step.successCriteria))
    private val action = step.action

    override fun applyActions(
        bindings: Bindings,
        actions: List<PartialExampleData<*>>,
    ): Pair<Bindings, List<PartialExampleData<*>>> {
        // A null split or an empty scenario set leaves bindings and actions exactly as given;
        // matchers is later used as the criterion that narrows the response pattern.
        val (scenarios, matchers) = splitCriteria(bindings, criteria) ?: return bindings to actions
        if (scenarios.isEmpty()) return bindings to actions
        // Any exception during generation is logged at debug level and the original bindings and
        // actions are returned.
        return runCatching {
            applyStepInputs(bindings, actions, matchers)
        }.getOrElse { throwable ->
            logger.debug(throwable, "Failed to generate partial example data for step ${step.stepId}")
            bindings to actions
        }
    }

    private fun applyStepInputs(
        bindings: Bindings,
        actions: List<PartialExampleData<*>>,
        matchers: Criterion?,
    ): Pair<Bindings, List<PartialExampleData<*>>> {
        // A MessageExample that already matches this action and operation is refreshed from the
        // step context; otherwise createAction seeds a new one. Either way it then passes through
        // applyRequestValues and applyOutputs, and the returned bindings come from applyOutputs.
        return upsertMatching(
            items = actions,
            matches = { it is MessageExample && it.matches(action, operation) },
            update = { (it as MessageExample).fromContext(step, action, operation) },
            create = { applyOutputs(operation, applyRequestValues(bindings, it as MessageExample), bindings, matchers) },
            default = { createAction(bindings) },
        )
    }

    private fun applyRequestValues(
        bindings: Bindings,
        example: MessageExample
    ): MessageExample {
        // Expressions in the request body, parameters and override are resolved by looking them up
        // in the current bindings.
        val arguments = Arguments { bindings.lookup(it) }
        val payload = step.requestBody?.resolvePayload()?.let(arguments::resolve)
        val input1 =
            when (action) {
                StepObjectAction.Send -> payload?.let { example.setRequestBody(it) } ?: example
                StepObjectAction.Receive -> payload?.let { example.setResponseBody(it) } ?: example
            }
        val input2 = resolveParameters(arguments).fold(input1) { example, it ->
            when (action) {
                StepObjectAction.Send -> example.setParameter(it.name, it.value.toValue(), it.location)
                StepObjectAction.Receive -> example.setResponseParameter(it.name, it.value.toValue(), it.location)
            }
        }
        // The override applies only when StepMatcher finds a matcher. A header location writes a
        // header parameter at the spec key's path, and a payload location writes the value into
        // the response body at the spec key; otherwise input2 is kept.
        val input3 = step.payloadOverride?.let {
            StepMatcher.find(this.operation, input2.step, action)?.let { matcher ->
                val value = arguments.resolve(it.toValue())
                when (matcher.location) {
                    CorrelationLocation.HEADER -> input2.setParameter(ListMapper.toPath(matcher.specKey), value, ParameterLocation.HEADER)
                    CorrelationLocation.PAYLOAD -> input2.setResponseBody(ActionEvaluator.REGISTRY.payloadWriter.set(input2.responseBody, matcher.specKey, value))
                }
            }
        } ?: input2
        return input3
    }

    private fun applyOutputs(
        op: OperationDTO,
        example: MessageExample,
        bindings: Bindings,
        criterion: Criterion?,
    ): Pair<Bindings, MessageExample> {
        val exampleResponse = buildResponsePattern(op, criterion)
        // Outputs are folded in order. Each stripped expression picks a sub-pattern of the
        // response pattern, a value is generated for it and written into the example, and that
        // value is bound as steps.<stepId>.outputs.<name>. A failing output is logged and skipped,
        // keeping the bindings and example from before it.
        return step.outputs.entries.fold(bindings to example) { (bindings, data), (name, expression) ->
            runCatching {
                val resolved = expression.strip()
                val expected = ActionEvaluator.REGISTRY.patternLookup.lookup(exampleResponse, step.resolver, resolved)
                val outputValue = step.resolver.copy(dictionaryLookupPath = resolved)
                    .generate(expected)
                val updated = setFieldValue(data, expression.expression, outputValue)
                bindings.plus("steps.${step.stepId}.outputs.$name", outputValue) to updated
            }.onFailure {
                logger.debug(it)
            }.getOrDefault(bindings to data)
        }
    }

    private fun buildMessagePattern(op: OperationDTO, resolver: Resolver): JSONObjectPattern {
        return JSONObjectPattern(
            mapOf(
                "message" to JSONObjectPattern(
                    mapOf(
                        "header" to op.headersPattern.resolvedHop(resolver),
                        "payload" to op.payloadPattern.resolvedHop(resolver),
                    )
                ),
            )
        )
    }

    private fun buildResponsePattern(op: OperationDTO, criterion: Criterion?): Pattern {
        val messagePattern = buildMessagePattern(op, step.resolver)

        // With a criterion, applyExpectations narrows the message pattern and a null result falls
        // back to NoBodyPattern; without one, the full header-and-payload message pattern is used.
        return criterion?.let {
            applyExpectations(messagePattern, it, step.resolver) ?: NoBodyPattern
        } ?: messagePattern
    }

    private fun setFieldValue(
        example: MessageExample,
        name: String,
        value: Value
    ): MessageExample {
        // Any name containing message.header targets a response header, and every other name
        // targets the response body. For example, a normalized message.payload.order.id writes
        // body key order.id, and message.header.traceId writes header traceId.
        return if("message.header" in name) {
            val headerKey = KeyNames.normalize(name).removePrefix("message.header").removePrefix(".")
            example.setResponseParameter(headerKey, value, ParameterLocation.HEADER)
        } else {
            val key = KeyNames.normalize(name).removePrefix("message.payload").removePrefix(".")
            example.setResponseBody(ActionEvaluator.REGISTRY.payloadWriter.set(example.responseBody, key, value))
        }
    }

    /**
     * Seeds a new example for the send or receive side from the step, the operation and a map of
     * the current bindings.
     */
    private fun createAction(bindings: Bindings): PartialExampleData<*> {
         return when(action) {
            StepObjectAction.Send -> MessageExample.forSend(step, operation, bindings.asMap())
            StepObjectAction.Receive -> MessageExample.forReceive(step, operation, bindings.asMap())
        }
    }

    // Transforms the first matching item in place, or a newly created one appended at the end when none matches.
    private fun <T, U> upsertMatching(
        items: List<T>,
        matches: (T) -> Boolean,
        update: (T) -> T,
        create: (T) -> Pair<U, T>,
        default: () -> T,
    ): Pair<U, List<T>> {
        // The U result always comes from create. On a match, update runs before create, and the
        // item is replaced at the same index in a new list.
        val idx = items.indexOfFirst(matches)

        if (idx == -1) {
            val (result, newItem) = create(default())
            return result to (items + newItem)
        }

        val mutable = items.toMutableList()
        val (result, updatedItem) = create(update(mutable[idx]))
        mutable[idx] = updatedItem
        return result to mutable.toList()
    }
}
