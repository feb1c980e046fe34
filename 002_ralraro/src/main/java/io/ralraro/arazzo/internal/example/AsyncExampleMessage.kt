/*
 * Holds one async message example: a payload value, headers that default to empty, and the
 * operation it belongs to.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.value.Value

internal data class AsyncExampleMessage(
    val payload: Value,
    val headers: Map<String, Value> = emptyMap(),
    val operationDTO: OperationDTO
)
