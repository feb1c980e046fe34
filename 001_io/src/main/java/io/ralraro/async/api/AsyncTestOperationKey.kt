package io.ralraro.async.api

import io.ralraro.async.internal.execution.operation.Operation

/**
 * Names one operation of an AsyncAPI spec by operation id, channel and the actions it is taken
 * for. Actions compare without regard to case ("send" matches SEND).
 */
data class AsyncTestOperationKey(
    val operationId: String,
    val channel: String,
    val actions: Set<String>
) {
    fun matches(operation: Operation): Boolean =
        operation.operationId == operationId &&
            operation.topic == channel &&
            actions.any { it.equals(operation.action.toString(), ignoreCase = true) }
}
