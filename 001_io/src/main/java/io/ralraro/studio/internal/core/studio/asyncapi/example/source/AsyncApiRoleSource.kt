/*
 * Pairs an operation and its exchange role with the message branch key being edited and the source
 * surface it belongs to.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.async.internal.execution.operation.Operation

data class AsyncApiRoleSource(
    val operation: Operation,
    val role: ExchangeRole,
    val editedBranchKey: MessageOperation,
    val surface: AsyncApiExampleSourceSurface,
)
