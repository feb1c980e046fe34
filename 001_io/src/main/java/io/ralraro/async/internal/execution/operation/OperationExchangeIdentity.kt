/*
 * Identifies an exchange by operation id plus request and optional reply pattern names.
 */
package io.ralraro.async.internal.execution.operation

data class OperationExchangeIdentity(
    val operationId: String,
    val requestMessagePatternName: String,
    val replyMessagePatternName: String?,
)
