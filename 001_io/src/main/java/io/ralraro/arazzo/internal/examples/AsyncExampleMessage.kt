/*
 * Holds one async message: payload, headers (empty by default) and its operation.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.async.api.OperationDTO
import io.ralraro.core.value.Value

internal data class AsyncExampleMessage(
    val payload: Value,
    val headers: Map<String, Value> = emptyMap(),
    val operationDTO: OperationDTO
)
