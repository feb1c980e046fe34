/*
 * Wraps a loaded AsyncSpec and answers lookups over its operations as DTOs. Server DTOs and
 * exchanges are computed lazily on first access and then reused. Each lookup flattens every
 * exchange into its operation and optional reply operation. It then picks the first one that
 * passes a predicate and whose action, resolved for the execution mode, equals the requested
 * action. Finally it searches for a partner with the same operation id and the reversed action.
 */
package io.ralraro.async.api

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.channels
import io.ralraro.async.internal.channel.ExchangeSpecification
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.pathing.enumNameEquals
import io.ralraro.core.Resolver
import java.io.File

class AsyncSpecificationAPI(
    val specification: AsyncSpec
) {
    val resolver: Resolver = specification.featureMetadata.resolver

    val servers: List<ServerDTO> by lazy { toServerDtos() }
    val exchanges: List<OperationExchange> by lazy { loadExchanges() }

    companion object {
        /**
         * Builds the spec through the AsyncSpec factory from execution info derived from the file.
         */
        fun from(
            file: File,
            executionMode: ExecutionMode,
        ): AsyncSpecificationAPI {
            val spec =
                AsyncSpec.FACTORY.createSpec(
                    SpecExecutionInfo.from(file),
                    executionMode,
                )
            return AsyncSpecificationAPI(spec)
        }
    }

    private fun AsyncSpecificationAPI.toServerDtos(): List<ServerDTO> =
        specification.channels.map { ServerDTO(it) }

    /**
     * An ExchangeSpecification supplies its grouped operations directly; any other spec loads its
     * operations through the resolver.
     */
    private fun AsyncSpecificationAPI.loadExchanges(): List<OperationExchange> =
        when (val spec = this.specification) {
            is ExchangeSpecification -> spec.groupedOperations()
            else -> spec.loadOperations(resolver)
        }

    fun getMatchingByOperationId(
        operationId: String,
        action: AsyncActionType,
        executionMode: ExecutionMode = specification.executionMode
    ): OperationDTO? {
        // The execution mode defaults to the spec's own, so actions are resolved the same way the
        // spec runs unless the caller overrides it.
        return findMatchingOperation({ operationIdMatches(operationId, it) }, action, executionMode)
    }

    fun getMatchingByChannelName(
        channelName: String,
        action: AsyncActionType,
        executionMode: ExecutionMode = specification.executionMode
    ): OperationDTO? {
        return findMatchingOperation({ channelNameMatches(channelName, it) }, action, executionMode)
    }

    /**
     * Yields one ChannelDTO per operation plus one per reply operation, so an exchange with a
     * reply contributes two entries.
     */
    fun getChannels(executionMode: ExecutionMode = specification.executionMode): List<ChannelDTO> =
        exchanges.flatMap { exchange ->
            listOfNotNull(
                exchange.operation.toChannelDto(executionMode),
                exchange.replyOperation?.toChannelDto(executionMode)
            )
        }

    private fun Operation.toChannelDto(
        executionMode: ExecutionMode
    ): ChannelDTO =
        ChannelDTO(
            topic = topic,
            operationId = operationId,
            action = AsyncActionType.from(action.resolve(executionMode).toString())
        )

    private fun findMatchingOperation(
        matches: (Operation) -> Boolean,
        action: AsyncActionType,
        executionMode: ExecutionMode
    ): OperationDTO? {
        // Keeps each operation paired with its owning exchange, reply operations included, so the
        // returned DTOs carry the exchange context.
        val operationsInExchange = exchanges.flatMap { exchange ->
            listOfNotNull(
                exchange to exchange.operation,
                exchange.replyOperation?.let { exchange to it }
            )
        }
        // The first match in exchange order wins, and null is returned when nothing passes both
        // the predicate and the action check.
        val (exchange, operation) = operationsInExchange.firstOrNull { (_, operation) ->
            matches(operation) && operation.action.resolve(executionMode).enumNameEquals(action)
        } ?: return null

        // The opposite side shares the operation id and runs in the reverse direction.
        val operationId = operation.operationId
        // An empty operation id leaves the result without an opposite side, so operations lacking
        // an id are never paired.
        val oppositeOperation = if (operationId.isNotEmpty()) {
            // For example, a matched SEND with id "x" pairs with the first operation whose id is
            // "x" and whose resolved action is the reverse of SEND.
            operationsInExchange.firstOrNull { other ->
                other.second.operationId == operationId &&
                    other.second.action.resolve(executionMode).enumNameEquals(action.reverse())
            }
        } else {
            null
        }
        val oppositeDTO = oppositeOperation?.let { OperationDTO(it.first, it.second) }
        return OperationDTO(exchange, operation, oppositeDTO)
    }

    private fun operationIdMatches(
        operationId: String,
        operation: Operation
    ): Boolean = operation.operationId == operationId

    private fun channelNameMatches(
        channelName: String,
        operation: Operation
    ): Boolean = operation.topic == channelName
}
