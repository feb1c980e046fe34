/*
 * Wraps an AsyncSpecification to expose its servers, exchanges and channels, and to look up
 * operations by id or channel address. Exchanges are read once, lazily, and lookups walk them in
 * order, pairing each exchange with its operation and any reply operation. Directions are read
 * through forMode for an execution mode that defaults to the specification's own. A found
 * operation comes back with its reverse counterpart when one exists.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.model.exchange.AsyncExchange
import io.ralraro.async.core.internal.model.exchange.AsyncOperation
import io.ralraro.async.core.schemapatterns.AsyncMessage
import io.ralraro.async.core.lookup.OverlayResolver
import io.ralraro.async.core.schemapatterns.AsyncSpecification
import io.ralraro.core.Resolver
import java.io.File

class AsyncSpecificationAPI(val specification: AsyncSpecification) {
    val resolver: Resolver = specification.context().resolver()

    val servers: List<ServerDTO> by lazy { specification.servers().map(::ServerDTO) }

    /**
     * An AsyncMessage supplies its exchanges without arguments; any other specification is given
     * the context resolver.
     */
    val exchanges: List<AsyncExchange> by lazy {
        if (specification is AsyncMessage) specification.exchanges() 
        else specification.exchanges(specification.context().resolver())
    }
    
    fun getMatchingByOperationId(
        operationId: String,
        action: AsyncActionType,
        executionMode: ExecutionMode = specification.executionMode(),
    ): OperationDTO? =
        findOperation({ op -> op.operationId() == operationId }, action, executionMode)

    fun getMatchingByChannelName(
        channelName: String,
        action: AsyncActionType,
        executionMode: ExecutionMode = specification.executionMode(),
    ): OperationDTO? =
        findOperation({ op -> op.channelAddress() == channelName }, action, executionMode)

    /**
     * Each exchange adds its operation and then, if present, its reply operation, so one exchange
     * can yield two entries.
     */
    fun getChannels(executionMode: ExecutionMode = specification.executionMode()): List<ChannelDTO> {
        val result = mutableListOf<ChannelDTO>()
        exchanges.forEach { exchange ->
            result.addAll(
                listOfNotNull(
                    exchange.operation().toChannelDto(executionMode),
                    exchange.replyOperation()?.toChannelDto(executionMode)
                )
            )
        }
        return result
    }

    private fun AsyncOperation.toChannelDto(executionMode: ExecutionMode) =
        ChannelDTO(
            channelAddress = channelAddress(),
            operationId = operationId(),
            action = AsyncActionType.from(direction().forMode(executionMode).toString())
        )

    private fun findOperation(
        predicate: (AsyncOperation) -> Boolean,
        action: AsyncActionType,
        executionMode: ExecutionMode,
    ): OperationDTO? {
        val pairs = exchanges.flatMap { exchange ->
            listOfNotNull(
                exchange to exchange.operation(),
                exchange.replyOperation()?.let { exchange to it }
            )
        }

        // Takes the first pair, in exchange order, whose operation passes the predicate and whose
        // mode-adjusted direction OverlayResolver.matches accepts for the action; no match returns
        // null.
        val matched = pairs.firstOrNull { (_, operation) ->
            predicate(operation) && OverlayResolver.matches(operation.direction().forMode(executionMode), action)
        } ?: return null

        val (exchange, operation) = matched
        // The reverse search reuses the matched operation's own id: for id "x" matched as SEND it
        // looks for an operation with id "x" accepted for RECEIVE; an empty id skips the search
        // and leaves reverse null.
        val reverseId = operation.operationId().takeIf { it.isNotEmpty() }
        val reverse = reverseId?.let { targetId ->
            pairs.firstOrNull { (_, other) ->
                other.operationId() == targetId &&
                        OverlayResolver.matches(other.direction().forMode(executionMode), action.reverse())
            }
        }?.let { (reverseExchange, reverseOperation) -> OperationDTO(reverseExchange, reverseOperation) }

        return OperationDTO(
            exchange,
            operation,
            reverse
        )
    }
    
    companion object {
        /**
         * Parses the file into a specification for the given execution mode before wrapping it.
         */
        fun from(file: File, executionMode: ExecutionMode): AsyncSpecificationAPI {
            val specification = AsyncSpecification.fromFile(file, executionMode)
            return AsyncSpecificationAPI(specification)
        }
    }
}
