/*
 * Builds partial example data for one asynchronous Arazzo step. `execute` first checks the step's
 * success criteria against the context. If they match, it finds or creates the example entry for
 * the step's operation and action. It then fills that entry in two stages: `applyRequestBody`
 * writes resolved request values, parameters and any correlation id, and `applyOutputs` generates
 * values for each declared output. Every output value is written both into the entry and into the
 * context as `steps.<stepId>.outputs.<name>`, so later steps can look it up.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.CriteriaCombiner
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.async.PartitionedScenarios
import io.ralraro.arazzo.internal.async.normalizeExpression
import io.ralraro.arazzo.internal.correlation.AsyncCorrelationData
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.path.lastSegment
import io.ralraro.arazzo.internal.update.ExampleResolverContext
import io.ralraro.async.api.CorrelationLocation
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.Value

internal class StepExampleBuilder(
    override val spec: ArazzoWorkflow,
    override val step: AsyncStep,
) : AsyncStepRunner {
    /**
     * These three values are computed once, when the builder is constructed, so every `execute`
     * call reuses the same operation and partitioned criteria.
     */
    private val operation: OperationDTO = step.apiData.resolve(step)
    /**
     * The step's success criteria are joined with AND before partitioning, so a scenario has to
     * satisfy all of them.
     */
    private val criteria: PartitionedScenarios<OperationDTO> = step.apiData.partition(step, CriteriaCombiner.combineWithAnd(step.successCriteria))
    private val action: StepObjectAction = step.action

    override fun execute(exampleContext: ExtendedContext, examples: List<PartialExampleData<*>>): Pair<ExtendedContext, List<PartialExampleData<*>>> {
        // When nothing matches, or `run` returns null, the inputs come back unchanged and the step
        // adds nothing.
        val (matches, criterion) = run(exampleContext, criteria) ?: return exampleContext to examples
        if (matches.isEmpty()) return exampleContext to examples

        // Any failure while building examples is logged at debug level and swallowed, so one bad
        // step leaves the earlier context and examples as they were.
        return runCatching {
            applyExamples(exampleContext, examples, criterion)
        }.getOrElse { throwable ->
            logger.debug(throwable, "Failed to generate partial example data for step ${step.stepId}")
            exampleContext to examples
        }
    }

    private fun applyExamples(exampleContext: ExtendedContext, examples: List<PartialExampleData<*>>, criterion: Criterion?): Pair<ExtendedContext, List<PartialExampleData<*>>> {
        // The match is the first asynchronous entry for the same action and operation. A newly
        // created entry goes through the same `update` as an existing one, so both get the request
        // body and the outputs applied.
        return examples.replaceOrAppend(
            predicate = { candidate ->
                candidate is AsyncPartialExampleData &&
                    candidate.matchesExchange(action, operation)
            },
            select = { candidate ->
                (candidate as AsyncPartialExampleData).withOperation(step, action, operation)
            },
            update = { candidate ->
                applyStep(operation, exampleContext, criterion, candidate)
            },
            create = {
                when (action) {
                    StepObjectAction.Send -> AsyncPartialExampleData.forSend(
                        step = step,
                        operation = operation,
                        baseKey = exampleContext.baseKey,
                    )

                    StepObjectAction.Receive -> AsyncPartialExampleData.forReceive(
                        step = step,
                        operation = operation,
                        baseKey = exampleContext.baseKey,
                    )
                }
            },
        )
    }

    private fun applyStep(
        operation: OperationDTO,
        exampleContext: ExtendedContext,
        criterion: Criterion?,
        field: PartialExampleData<*>,
    ): Pair<ExtendedContext, AsyncPartialExampleData> {
        // The cast always succeeds, because the predicate, `select` and `create` only ever supply
        // `AsyncPartialExampleData`.
        val updated = (field as AsyncPartialExampleData).applyRequestBody(exampleContext)
        return updated.applyOutputs(operation, exampleContext, criterion)
    }

    private fun AsyncPartialExampleData.applyRequestBody(exampleContext: ExtendedContext): AsyncPartialExampleData {
        // Runtime expressions in the request body, parameters and correlation id are resolved
        // against values that earlier steps stored in the context.
        val resolverContext = ExampleResolverContext(
            lookupValue = { key ->
                exampleContext.resolve(key)
            },
        )
        val resolvedRequestBodyPayload: Value? = step.requestBody?.resolvePayload()?.let(resolverContext::visit)
        val parameters: List<Parameter> = resolveParameters(resolverContext)

        // A Send step's body becomes the request payload, while a Receive step's body is stored as
        // the send payload. When there is no body the entry is left unchanged.
        val updated = when (action) {
            StepObjectAction.Send -> resolvedRequestBodyPayload?.let(this::withRequestPayload) ?: this
            StepObjectAction.Receive -> resolvedRequestBodyPayload?.let(this::withSendPayload) ?: this
        }

        return parameters.fold(updated) { acc: AsyncPartialExampleData, parameter ->
            acc.withRequestParameter(parameter.name, parameter.value.toValue(), parameter.type)
        }.let { next ->
            val correlationId = step.correlationId ?: return@let next
            // A step without a correlation id, or an operation with no correlation locator, skips
            // this stage.
            val locator = AsyncCorrelationData.factory.forOperation(operation, next.step, action) ?: return@let next
            val value = resolverContext.visit(correlationId.toValue())
            when (locator.readLocation()) {
                // For a header location, the pointer's last segment gives the header name; a
                // pointer ending in `/traceId` yields a header named `traceId`.
                CorrelationLocation.HEADER -> next.withResponseParameter(
                    name = locator.readPointer().lastSegment(),
                    value = value,
                    type = ParameterType.HEADER,
                )
                CorrelationLocation.PAYLOAD -> {
                    // For a payload location, the value is written at the pointer inside the
                    // current response body, and the result replaces the send payload.
                    val payload = AsyncStepRunner.DEFAULT.valueWriter().write(next.responseBody, locator.readPointer(), value)
                    next.withSendPayload(payload)
                }
            }
        }
    }

    private fun AsyncPartialExampleData.applyOutputs(operation: OperationDTO, exampleContext: ExtendedContext, criterion: Criterion?): Pair<ExtendedContext, AsyncPartialExampleData> {
        val pattern =
            operation.outputPattern(criterion)

        // The context and the entry are threaded through the fold. An output that fails is logged
        // and skipped, while the outputs after it are still applied.
        return step.outputs.entries.fold(exampleContext to this) { (context, field), entry ->
            runCatching {
                val expression = entry.value.strip()
                val contractPattern = AsyncStepRunner.DEFAULT.patternMaker().derivePattern(pattern, step.resolver, expression)
                // The resolver copy sets the output expression as the dictionary lookup path
                // before it generates the value.
                val value = step.resolver.copy(dictionaryLookupPath = expression).generate(contractPattern)
                val updatedField = field.applyField(entry.value.expression, value)
                context.withValue("steps.${step.stepId}.outputs.${entry.key}", value) to updatedField
            }.getOrElse { throwable ->
                logger.debug(throwable)
                context to field
            }
        }
    }

    // Narrows the message pattern by the success criterion; without a criterion the full message pattern is used.
    private fun OperationDTO.outputPattern(criterion: Criterion?): Pattern {
        val pattern = buildMessagePattern(step.resolver)
        // When narrowing finds no matching shape, `NoBodyPattern` takes the place of a body.
        if (criterion == null) return pattern
        return narrowPattern(pattern, criterion, step.resolver) ?: NoBodyPattern
    }

    private fun OperationDTO.buildMessagePattern(resolver: Resolver): JSONObjectPattern {
        // The header and payload patterns are nested under `message.header` and `message.payload`,
        // so output expressions of that form can be resolved against this one pattern.
        return JSONObjectPattern(
            mapOf(
                "message" to JSONObjectPattern(
                    mapOf(
                        "header" to resolvedHop(headersPattern, resolver),
                        "payload" to resolvedHop(payloadPattern, resolver),
                    )
                )
            )
        )
    }

    private fun AsyncPartialExampleData.applyField(key: String, value: Value): AsyncPartialExampleData {
        return when {
            // If the normalized key is `message.header.traceId`, the output becomes a response
            // header named `traceId`.
            key.contains("message.header") -> withResponseParameter(
                key.normalizeExpression().removePrefix("message.header").removePrefix("."),
                value,
                ParameterType.HEADER,
            )

            else -> {
                // Every other key counts as a payload path; `message.payload.order.id` writes the
                // value at `order.id` inside the response body.
                val path = key.normalizeExpression().removePrefix("message.payload").removePrefix(".")
                withSendPayload(AsyncStepRunner.DEFAULT.valueWriter().write(this.responseBody, path, value))
            }
        }
    }

    // Updates the first matching element, or appends a newly created one, and returns the update's result with the new list.
    private fun <T, U> List<T>.replaceOrAppend(predicate: (T) -> Boolean, select: (T) -> T, update: (T) -> Pair<U, T>, create: () -> T): Pair<U, List<T>> {
        val index = indexOfFirst(predicate)
        if (index == -1) {
            // `select` runs only on an existing element, never on a created one.
            val (result, created) = update(create())
            return result to this + created
        }

        // The receiver is copied before the update, so it is never changed. For `[a, b]` with a
        // match at index 1, the result is `[a, update(select(b))]`.
        val items = toMutableList()
        val (result, updated) = update(select(items[index]))
        items[index] = updated
        return result to items.toList()
    }
}
