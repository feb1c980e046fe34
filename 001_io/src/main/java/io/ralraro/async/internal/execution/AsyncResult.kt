package io.ralraro.async.internal.execution

import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.Result
import io.ralraro.reporter.ctrf.model.CtrfTestOutput
import io.ralraro.test.FixtureExecutionDetails

/**
 * Represents the overall result of an async test scenario execution.
 * Contains all message exchanges, fixture details, and timing information.
 */
data class AsyncResult(
    /**
     * The actual message sent and its result.
     */
    val actualMessageResult: MessageResult? = null,

    /**
     * The actual reply message received and its result.
     */
    val actualReplyMessageResult: MessageResult? = null,

    /**
     * The actual retry message.
     */
    val actualRetryMessageResult: MessageResult? = null,

    /**
     * The actual DLQ message.
     */
    val actualDlqMessageResult: MessageResult? = null,

    /**
     * The operation exchange.
     */
    val operationExchange: OperationExchange?,

    /**
     * Total duration of the test execution.
     */
    val duration: Long,

    /**
     * Results from before-fixtures execution.
     */
    val beforeFixtureDetails: FixtureExecutionDetails? = null,

    /**
     * Results from after-fixtures execution.
     */
    val afterFixtureDetails: FixtureExecutionDetails? = null
) {
    /**
     * Convenience accessor for the actual message value.
     */
    val actualMessage: MessageValue? = this.actualMessageResult?.message

    /**
     * Convenience accessor for the actual reply message value.
     */
    val actualReplyMessage: MessageValue? = this.actualReplyMessageResult?.message

    /**
     * Convenience accessor for the actual retry message value.
     */
    val actualRetryMessage: MessageValue? = this.actualRetryMessageResult?.message

    /**
     * Convenience accessor for the actual DLQ message value.
     */
    val actualDlqMessage: MessageValue? = this.actualDlqMessageResult?.message

    /**
     * Topic names from message exchanges.
     */
    fun messageTexts(): List<String> =
        listOfNotNull(actualMessage, actualReplyMessage, actualRetryMessage, actualDlqMessage).map { it.topic }

    /**
     * Get the operation name from the exchange.
     */
    fun operationName(): String? =
        operationExchange?.operation?.operationId

    /**
     * Check if the test was successful overall.
     */
    fun isSuccess(): Boolean {
        // Check fixtures
        if (this.beforeFixtureDetails?.combinedResult?.isSuccess() == false) return false
        // A null result counts as a pass; only a recorded failure fails the check. Before-fixtures
        // are checked first and after-fixtures last.
        if (this@AsyncResult.actualMessageResult?.isSuccess() == false) return false
        if (this@AsyncResult.actualReplyMessageResult?.isSuccess() == false) return false
        if (this@AsyncResult.actualRetryMessageResult?.isSuccess() == false) return false
        if (this@AsyncResult.actualDlqMessageResult?.isSuccess() == false) return false
        if (this.afterFixtureDetails?.combinedResult?.isSuccess() == false) return false

        // Reached when every present part passed, so a result with no fixtures and no messages is
        // a success.
        return true
    }

    /**
     * Build a failure report for CTRF failedException generation.
     */
    fun buildFailureReport(): String {
        // Failed parts are appended in the same order isSuccess checks them, each followed by
        // newLine; the string is empty when nothing failed.
        return buildString {
            append("")
            // Fixture failures
            beforeFixtureDetails?.combinedResult?.let { result ->
                if (!result.isSuccess()) {
                    append(result.reportString() + newLine)
                }
            }
            this@AsyncResult.actualMessageResult?.let {
                if(!it.isSuccess()) {
                    append(it.reportString() + newLine)
                }
            }
            this@AsyncResult.actualReplyMessageResult?.let {
                if(!it.isSuccess()) {
                    append(it.reportString() + newLine)
                }
            }
            this@AsyncResult.actualRetryMessageResult?.let {
                if(!it.isSuccess()) {
                    append(it.reportString() + newLine)
                }
            }
            this@AsyncResult.actualDlqMessageResult?.let {
                if(!it.isSuccess()) {
                    append(it.reportString() + newLine)
                }
            }

            // After fixtures
            afterFixtureDetails?.combinedResult?.let { result ->
                if (!result.isSuccess()) {
                    append(result.reportString() + newLine)
                }
            }
        }
    }

    /**
     * Rebases all message value pattern keys to their original spec values.
     */
    fun rebaseMessages() : AsyncResult {
        // Without an exchange there are no patterns to rebase against, so the same instance is
        // returned. The main operation is used without a null check; reply, retry and DLQ
        // operations are optional.
        val (operation, replyOperation, retryOperation, dlqOperation) = this.operationExchange ?: return this

        // A reply, retry or DLQ result whose operation is absent becomes null in the copy, even if
        // one was recorded.
        return this.copy(
            actualMessageResult = this.actualMessageResult?.applyScenario(operation.messagePattern),
            actualReplyMessageResult = replyOperation?.messagePattern?.let { this.actualReplyMessageResult?.applyScenario(it) },
            actualRetryMessageResult = retryOperation?.operation?.messagePattern?.let { this.actualRetryMessageResult?.applyScenario(it) },
            actualDlqMessageResult = dlqOperation?.operation?.messagePattern?.let { this.actualDlqMessageResult?.applyScenario(it) },
        )
    }

    /**
     * Get the Result value for this AsyncResult.
     *
     * Note: This returns a Success or Failure based on isSuccess.
     */
    fun getResult(): Result {
        return if (isSuccess()) {
            Result.Success()
        } else {
            // isSuccess reads the result before rebasing. Rebasing replaces only the message
            // values, and the report text comes from each part's match result.
            Result.Failure(this.rebaseMessages().buildFailureReport())
        }
    }

    /**
     * Get the actual message text for reporting.
     */
    fun getActualMessageText(): String? {
        // Null when no message result was recorded or it holds no message.
        return actualMessage?.describe()
    }

    /**
     * Generate CTRF test outputs for the message exchange.
     */
    fun getCtrfTestOutputs(): List<CtrfTestOutput> {
        // Outputs come in retry, reply, DLQ order, and absent messages are skipped. The sent
        // message is not included here.
        return buildList {
            actualRetryMessage?.describe()?.let {
                add(CtrfTestOutput("Retry Message", it,0))
            }

            // Reply message (actual)
            actualReplyMessage?.describe()?.let {
                add(CtrfTestOutput("Reply Message", it,0))
            }

            // DLQ message
            actualDlqMessage?.describe()?.let {
                add(CtrfTestOutput("DLQ Message", it,0))
            }
        }
    }
}
