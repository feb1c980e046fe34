/*
 * Holds one asynchronous example message: its payload, its headers (empty by default) and the
 * operation it belongs to.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.async.api.OperationDTO
import io.ralraro.core.value.Value

data class AsyncExampleMessage(
    val payload: Value,
    val headers: Map<String, Value> = emptyMap(),
    val operationDTO: OperationDTO,
)
