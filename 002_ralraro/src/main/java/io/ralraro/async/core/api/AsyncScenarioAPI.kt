package io.ralraro.async.core.api

import io.ralraro.core.Result
import io.ralraro.core.value.Value

/**
 * Scenario bound to one operation; the specification it came from is exposed through
 * specificationApi.
 */
interface AsyncScenarioAPI {
    /**
     * Returns the operation of this scenario.
     */
    val operation: OperationDTO

    /**
     * Returns the underlying specification API.
     */
    val specificationApi: AsyncSpecificationAPI

    /**
     * Sends a message.
     *
     * @param message Message to send (payload + headers).
     * @return Result indicating success or failure.
     */
    fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result

    /**
     * Receives a message, optionally for an expected correlation id.
     */
    fun receiveMessage(expectedCorrelationId: Value? = null, timeout: Long? = null): MessageValueDTO
}
