/*
 * Turns one message handled by the async mock into a report event, either a matched exchange with
 * its optional reply or a message whose handling failed. The factory from builds a success event
 * from the received message, any sent reply and the matched operation exchange. It checks the
 * headers of both messages against the operation's header pattern. fromException builds a failed
 * event with no response. Both read message times from the "TIMESTAMP" metadata entry and fall
 * back to the current clock.
 */
package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.ChannelDTO
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.internal.errors.MismatchException
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.reporter.model.TestResult

/**
 * result and stubResult carry matching outcomes, both success or both failure; response and
 * responseTime are null together when no reply was sent.
 */
data class AsyncMockEvent(
    val name: String,
    val channelDto: ChannelDTO,
    val result: Result,
    val details: String,
    val request: MessageValueDTO,
    val requestTime: Long,
    val response: MessageValueDTO?,
    val responseTime: Long?,
    val stubResult: TestResult,
    val exampleName: String? = null
) {
    companion object {
        fun from(
            receivedMessage: MessageValue,
            sentMessage: MessageValue?,
            operationExchange: OperationExchange,
            resolver: Resolver
        ): AsyncMockEvent {
            // Each time is the metadata value turned into a string and then parsed as a Long, so a
            // stored Int 42 becomes 42L. A value whose text is not an integer throws
            // NumberFormatException.
            return AsyncMockEvent(
                name = operationExchange.describeMatch(),
                channelDto = ChannelDTO(
                    operationExchange.operation.topic,
                    operationExchange.operation.operationId,
                    AsyncActionType.from(operationExchange.operation.action.toString())
                ),
                result = Result.Success(),
                details = operationExchange.describe(),
                request = MessageValueDTO(
                    receivedMessage,
                    receivedMessage.matchHeaders(operationExchange.operation.headersPattern, resolver)
                ),
                requestTime = receivedMessage.metadata
                    .getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong(),
                response = sentMessage?.let {
                    // Built only when a reply message exists; otherwise response stays null.
                    MessageValueDTO(
                        sentMessage,
                        sentMessage.matchHeaders(operationExchange.operation.headersPattern, resolver)
                    )
                },
                responseTime = sentMessage?.metadata?.getOrDefault(
                    "TIMESTAMP",
                    System.currentTimeMillis()
                )?.toString()?.toLong(),
                stubResult = TestResult.Success,
                exampleName = operationExchange.operation.messageExample?.name
            )
        }

        /**
         * Used when a received message could not be matched or handled. The channel comes from the
         * message's own topic, with no operation id and the RECEIVE action. Headers are matched
         * against an empty JSON object pattern with a fresh Resolver.
         */
        fun fromException(receivedMessage: MessageValue, exception: Throwable): AsyncMockEvent {
            return AsyncMockEvent(
                name = "Invalid Message",
                channelDto = ChannelDTO(
                    receivedMessage.topic,
                    null,
                    AsyncActionType.RECEIVE
                ),
                result = Result.Failure(exceptionCauseMessage(exception)),
                details = if (exception is MismatchException) {
                    // A MismatchException lists its errors one per line. Any other exception gives
                    // the same cause message in both result and details.
                    exception.errors.joinToString("\n")
                } else {
                    exceptionCauseMessage(exception)
                },
                request = MessageValueDTO(
                    receivedMessage,
                    receivedMessage.matchHeaders(JSONObjectPattern(), Resolver())
                ),
                requestTime = receivedMessage.metadata
                    .getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong(),
                response = null,
                responseTime = null,
                stubResult = TestResult.Failed
            )
        }

        // Describes the match by example name, else by operation id, else by channel and action.
        private fun OperationExchange.describeMatch(): String {
            // Destructures into the matched operation and its reply operation; the reply may be
            // null.
            val (operation, replyOperation) = this
            return when {
                // An example named orderCreated gives "Message Matched example orderCreated"; a
                // null or blank name falls through to the operation id check.
                !operation.messageExample?.name.isNullOrBlank() -> {
                    "Message Matched example ${operation.messageExample!!.name}"
                }

                operation.operationId.isNotBlank() -> {
                    "Message Matched operation ${operation.operationId}"
                }

                else -> buildString {
                    append("Message Matched Contract ")
                    // With no example name and a blank operation id, topic orders gives "Message
                    // Matched Contract [orders]" followed by the action. When a reply operation
                    // exists, its topic and action are appended after an arrow.
                    append("[${operation.topic}] ${operation.action.getPrintableAction(ExecutionMode.MOCK)}")
                    replyOperation?.let {
                        append(" -> [${replyOperation.topic}] ${replyOperation.action.getPrintableAction(ExecutionMode.MOCK)}")
                    }
                }
            }
        }
    }
}
