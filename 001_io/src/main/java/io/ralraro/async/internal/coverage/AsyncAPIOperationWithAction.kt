/*
 * Pairs an AsyncAPI operation with the action under which it was covered.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.reporter.model.AsyncAPIOperation

data class AsyncAPIOperationWithAction(
    val operation: AsyncAPIOperation,
    val action: Action
)
