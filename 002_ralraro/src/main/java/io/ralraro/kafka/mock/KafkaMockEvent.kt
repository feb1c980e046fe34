/*
 * Records one message handled by the Kafka mock, either as a successful match against a contract
 * operation or as a failed, invalid message. from takes the display name from describeMatch, the
 * channel from the exchange's operation, the match details from the exchange, and times from each
 * message's TIMESTAMP header. fromException uses the received topic as a receive-only channel and
 * the exception text as details. Only the success path can carry a response.
 */
package io.ralraro.kafka.mock

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.correlation.MessageEntry
import io.ralraro.async.core.mismatch.MismatchException
import io.ralraro.async.core.internal.operation.exchange.AsyncExchange
import io.ralraro.async.core.internal.operation.exchange.AsyncOperation
import io.ralraro.async.core.api.AsyncActionType
import io.ralraro.async.core.api.ChannelDTO
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.reporter.model.TestResult

/**
 * response and responseTime are null when no message was sent back, which is always the case for
 * failed events.
 */
data class KafkaMockEvent(
    val name: String,
    val channelDto: ChannelDTO,
    val details: String,
    val request: MessageValueDTO,
    val requestTime: Long,
    val response: MessageValueDTO?,
    val responseTime: Long?,
    val result: TestResult
) {
    companion object {
        fun from(
            receivedMessage: MessageEntry, sentMessage: MessageEntry?, operationExchange: AsyncExchange
        ): KafkaMockEvent {
            val name = describeMatch(operationExchange)
            val channelDTO = ChannelDTO(
                operationExchange.operation().channel(),
                operationExchange.operation().operationId(),
                AsyncActionType.from(operationExchange.operation().action().toString())
            )
            val details = operationExchange.matchDetails()

            // Falls back to the current time when the TIMESTAMP header is absent
            val request = MessageValueDTO(receivedMessage)
            // The header value goes through toString and toLong, so a non-numeric TIMESTAMP throws
            // NumberFormatException.
            val requestTime =
                receivedMessage.headers().getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong()
            val response = sentMessage?.let { MessageValueDTO(it) }
            // This stays null when sentMessage is null. Otherwise the sent message's header is
            // read the same way as the request's.
            val responseTime =
                sentMessage?.headers()?.getOrDefault("TIMESTAMP", System.currentTimeMillis())?.toString()?.toLong()

            return KafkaMockEvent(name, channelDTO, details, request, requestTime, response, responseTime, TestResult.Success)
        }

        fun fromException(receivedMessage: MessageEntry, exception: Throwable): KafkaMockEvent {
            return KafkaMockEvent(
                name = "Invalid Message",
                channelDto = ChannelDTO(receivedMessage.topic(), null, AsyncActionType.RECEIVE),
                details = if (exception is MismatchException) exception.errors().joinToString("\n")
                            else exceptionCauseMessage(exception),
                request = MessageValueDTO(receivedMessage),
                requestTime = receivedMessage.headers().getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong(),
                response = null,
                responseTime = null,
                result = TestResult.Failed
            )
        }

        /**
         * The first rule that applies wins: a non-blank example name, then a non-blank operation
         * id, then a channel and action description. For example, an example named "order" gives
         * "Message Matched example order".
         */
        private fun describeMatch(exchange: AsyncExchange): String {
            val operation: AsyncOperation = exchange.receiveOperation()
            val other: AsyncOperation? = exchange.sendOperation()

            val example = operation.example()
            val name = example?.name()

            if (!name.isNullOrBlank())
                return "Message Matched example $name"

            if (operation.operationId().isNotBlank())
                return "Message Matched operation ${operation.operationId()}"

            return buildString {
                append("Message Matched Contract ")
                append("[${operation.channel()}] ${operation.action().describe(ExecutionMode.MOCK)}")

                // The arrow part is added only when the exchange has a send operation.
                if (other != null)
                    append(" -> [${other.channel()}] ${other.action().describe(ExecutionMode.MOCK)}")
            }
        }
    }
}
