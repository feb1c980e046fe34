package io.ralraro.async.internal.report

import io.ralraro.async.internal.execution.operation.toRalraroProtocol
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.execution.operation.findProtocol
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation

/**
 * Test name used when a record has no operation exchange.
 */
const val UNKNOWN = "Unknown"

private fun MutableSet<APIOperation>.addOperationsForExchange(
    operationExchange: OperationExchange?,
    asyncResult: AsyncResult,
    testType: String,
) {
    // One entry for each of up to four operations: main, reply, retry and DLQ. Each reads its
    // protocol from its own actual message result, else as addOperation falls back.
    val sentProtocolValue = asyncResult.actualMessageResult?.protocol?.value
    addOperation(
        operation = operationExchange?.operation,
        testType = testType,
        protocolValue = sentProtocolValue,
    )
    addOperation(
        operation = operationExchange?.replyOperation,
        testType = testType,
        protocolValue = asyncResult.actualReplyMessageResult?.protocol?.value,
        exchangeProtocolValue = sentProtocolValue,
    )
    addOperation(
        operation = operationExchange?.retryOperation?.operation,
        testType = testType,
        protocolValue = asyncResult.actualRetryMessageResult?.protocol?.value,
        exchangeProtocolValue = sentProtocolValue,
    )
    addOperation(
        operation = operationExchange?.dlqOperation?.operation,
        testType = testType,
        protocolValue = asyncResult.actualDlqMessageResult?.protocol?.value,
        exchangeProtocolValue = sentProtocolValue,
    )
}

private fun MutableSet<APIOperation>.addOperation(
    operation: Operation?,
    testType: String,
    protocolValue: String?,
    exchangeProtocolValue: String? = null,
) {
    if (operation == null) return
    // Falls back to the protocol of the operation's first server when no actual message was
    // received for this operation, and to that of the exchange's main message when its channel
    // lists no servers (it is then on all of them).
    val protocol = protocolValue ?: operation.firstServerProtocol ?: exchangeProtocolValue

    // An operation with none of these protocols is left out of the report.
    if (protocol == null) return
    val ralraroProtocol = toRalraroProtocol(protocol) ?: return

    add(
        AsyncAPIOperation(
            method = operation.action.methodFor(testType).toString(),
            nativeOperation = operation.topic,
            operationId = operation.operationId,
            protocol = ralraroProtocol,
        ),
    )
}

fun MutableSet<APIOperation>.collectOperations(
    operationExchange: OperationExchange?,
    asyncResult: AsyncResult,
    testType: String,
) {
    addOperationsForExchange(
        operationExchange = operationExchange,
        asyncResult = asyncResult,
        testType = testType,
    )
}
