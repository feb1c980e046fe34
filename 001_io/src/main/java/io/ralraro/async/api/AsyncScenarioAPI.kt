/*
 * Drives one operation of an async specification through a single TopicExecutor, which is created
 * on first use and reused afterwards. Sending copies the exchange with the given headers and
 * payload as its example message and runs it as a scenario. Receiving waits for a message on the
 * operation and returns it parsed against the operation's payload and headers patterns. Both calls
 * first set the process-wide HOST_CONNECTION_STRING system property.
 */
package io.ralraro.async.api

import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.substitution.SubstitutionImpl
import io.ralraro.core.value.Value

class AsyncScenarioAPI(
    val operation: OperationDTO,
    val specificationApi: AsyncSpecificationAPI,
    val connectionString: String,
    val externalConfig: AsyncExternalConfig,
) {

    private val client by lazy {
        TopicExecutor(
            operation.exchange.describe(),
            true,
            operation.exchange,
            specificationApi.resolver,
            RalraroConfig(),
            specificationApi.specification,
            externalConfig,
        )
    }

    fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result {
        // Set before the client is touched, so the value is in place when the lazy client is first
        // built.
        System.setProperty("HOST_CONNECTION_STRING", connectionString)

        val exchange = operation.exchange
        val sendOperation = operation.operation
        // oppositeDTO may be null; the reply operation is attached only when it exists and
        // eagerSubscription is true, otherwise replyOperation is null.
        val oppositeOperation = operation.oppositeDTO?.operation
        return client.executeScenario(
            exchange.copy(operation = sendOperation.copy(
                messageExample = MessageExample(
                    name = "TODO",
                    message = MessageValue(
                        headers = message.headers,
                        payload = message.payload,
                    )
                )),
                replyOperation = if(oppositeOperation != null && eagerSubscription) oppositeOperation else null),
            substitution = SubstitutionImpl.empty()
        ).getResult()
    }

    fun receiveMessage(
        expectedCorrelationId: Value? = null,
        timeout: Long? = null,
    ): MessageValueDTO {
        System.setProperty("HOST_CONNECTION_STRING", connectionString)
        val currentOperation = operation.operation
        // A null timeout becomes TimeoutConfig(0). If reading or parsing the payload throws, the
        // received payload is kept unchanged, so a payload that fails to parse does not fail the
        // call.
        val received = client.awaitMessage(
            currentOperation,
            value = expectedCorrelationId,
            timeout = TimeoutConfig(timeout ?: 0),
        )
        // The payload is parsed against the message's payload pattern, the headers against its headers pattern.
        return runCatching { currentOperation.messagePattern.payloadPattern.parse(received.payloadAsString(), specificationApi.resolver) }
            .getOrElse { received.payload }.let { payload ->
            MessageValueDTO(
                received.copy(payload = payload),
                received.matchHeaders(currentOperation.messagePattern.headersPattern, specificationApi.resolver)
            )
        }
    }
}
