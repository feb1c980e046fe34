/*
 * Flattens an async operation and its exchange into values computed once at construction, with an
 * optional link to the opposite operation's DTO.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.impl.operation.model.AsyncExchange
import io.ralraro.async.core.impl.operation.model.AsyncOperation
import io.ralraro.core.pattern.Pattern

data class OperationDTO(
    val exchange: AsyncExchange,
    val operation: AsyncOperation,
    val oppositeDTO: OperationDTO? = null
) {
    /**
     * Derived values stay outside equals, hashCode and copy, which use only the constructor
     * parameters.
     */
    val topic: String = operation.topic()
    val action: AsyncActionType = AsyncActionType.from(operation.actionType(), exchange.role())
    val payloadPattern: Pattern = operation.payloadPattern()
    val headersPattern: Pattern = operation.headersPattern()
    val correlationJsonPointer: String? = operation.correlationJsonPointer()
    val correlationLocation: CorrelationLocation? = operation.correlationLocation()?.let { CorrelationLocation.from(it) }
}
