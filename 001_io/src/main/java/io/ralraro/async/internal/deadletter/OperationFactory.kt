/*
 * Picks the Exchange implementation for an OperationExchange under a given ExecutionMode by
 * testing each candidate's static predicate in a fixed order and building the first one that
 * accepts. The predicates look at the operation's action for the mode and at which of the reply,
 * retry and dlq operations are present. The `!!` on each branch assumes its predicate has already
 * required those operations to be non-null.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.deadletter.DeadLetterCoordinator
import io.ralraro.async.internal.deadletter.Exchange
import io.ralraro.async.internal.deadletter.ReceiveHandler
import io.ralraro.async.internal.deadletter.RetryingReplyExchange
import io.ralraro.async.internal.deadletter.SendExchange
import io.ralraro.async.internal.deadletter.SendFallbackHandler
import io.ralraro.async.internal.deadletter.SendOnlyOperation
import io.ralraro.async.internal.deadletter.SendReplyHandler
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.OperationExchange

internal object OperationFactory {
    internal fun create(
        topicExecutor: TopicExecutor,
        exchange: OperationExchange,
        mode: ExecutionMode,
    ): Exchange = with(exchange) {

        // The first matching branch wins, so if two predicates accept the same exchange, the
        // earlier one here is used. If none match, an IllegalStateException is thrown that carries
        // describe().
        when {
            ReceiveHandler.isReceiveOnly(exchange, mode) ->
                ReceiveHandler(topicExecutor, operation)

            // This branch needs only the executor, because its predicate demands that reply, retry
            // and dlq are all absent.
            SendOnlyOperation.isSendOnly(exchange, mode) ->
                SendOnlyOperation(topicExecutor)

            SendReplyHandler.isSendWithReply(exchange, mode) ->
                SendReplyHandler(topicExecutor, operation, replyOperation!!)

            SendExchange.isSendOnlyFlow(exchange, mode) ->
                SendExchange(topicExecutor, operation, retryOperation!!)

            SendFallbackHandler.isSendWithFallback(exchange, mode) ->
                SendFallbackHandler(topicExecutor, operation, dlqOperation!!)

            RetryingReplyExchange.isRetryAndReplyFlow(exchange, mode) ->
                RetryingReplyExchange(topicExecutor, operation, retryOperation!!, replyOperation!!)

            DeadLetterCoordinator.isDeadLetterRoute(exchange, mode) ->
                DeadLetterCoordinator(topicExecutor, retryOperation!!, dlqOperation!!)

            else ->
                throw IllegalStateException("Unsupported operation '${describe()}'")
        }
    }
}
