package io.ralraro.async.api

import io.ralraro.async.internal.execution.operation.OperationExchange

/**
 * Which exchanges an async test run keeps: with selections, only exchanges having a selected
 * operation; never an exchange having an excluded one.
 */
data class AsyncTestFilters(
    val selections: List<AsyncTestOperationKey> = emptyList(),
    val exclusions: List<AsyncTestOperationKey> = emptyList()
) {
    fun accepts(exchange: OperationExchange): Boolean {
        val operations = exchange.operations
        if (selections.isNotEmpty() && operations.none { operation -> selections.any { it.matches(operation) } }) return false
        return operations.none { operation -> exclusions.any { it.matches(operation) } }
    }
}
