/*
 * Snapshots an operation's topic, patterns and correlation settings next to its exchange. The
 * action is resolved with the exchange's execution mode, and oppositeDTO holds the
 * reverse-direction partner when one was found.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.pattern.Pattern

data class OperationDTO(
    val exchange: OperationExchange,
    val operation: Operation,
    val oppositeDTO: OperationDTO? = null
) {
    val topic: String = operation.topic
    val action: AsyncActionType = AsyncActionType.from(operation.action, exchange.executionMode)
    val payloadPattern: Pattern = operation.payloadPattern
    val headersPattern: Pattern = operation.headersPattern
    val correlationJsonPointer = operation.correlationJsonPointer
    /**
     * Null when the operation declares no correlation source.
     */
    val correlationLocation: CorrelationLocation? = operation.correlationSource
        ?.let {
            CorrelationLocation.from(it)
        }
}
