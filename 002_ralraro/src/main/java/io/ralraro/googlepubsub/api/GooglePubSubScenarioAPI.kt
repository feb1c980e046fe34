/*
 * Bridges the async scenario API to a PubSubScenario that is built from this operation's exchange,
 * the specification API's resolver and its specification. sendMessage puts the caller's headers
 * and payload into a copy of the exchange and runs it through the scenario. receiveMessage asks
 * the same scenario for a message on this operation and wraps its headers and payload.
 */
package io.ralraro.googlepubsub.api

import io.ralraro.async.core.api.AsyncScenarioAPI
import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.async.core.correlation.MessageEntry
import io.ralraro.async.core.engine.correlation.MessageExample
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.value.Value
import io.ralraro.googlepubsub.scenario.PubSubScenario

class GooglePubSubScenarioAPI(
    override val operation: OperationDTO,
    override val specificationApi: AsyncSpecificationAPI,
) : AsyncScenarioAPI {
    /**
     * Built on the first call to either method and then shared by both, so sends and receives go
     * through one PubSubScenario instance.
     */
    private val scenarioLazy = lazy {
        PubSubScenario(
            operation.exchange.channelName(),
            true,
            operation.exchange,
            specificationApi.resolver,
            RalraroConfig(),
            specificationApi.specification,
        )
    }
    private val scenario: PubSubScenario by scenarioLazy

    /**
     * The copied exchange differs only in the operation's message, which now carries the given
     * headers and payload, and in the opposite operation.
     */
    override fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result {
        return scenario.execute(
            operation.exchange.copy(
                operation.operation.copy(
                    message = MessageExample(
                        "TODO",
                        MessageEntry(message.headers, message.payload),
                    ),
                ),
                // The opposite operation is only passed along for eager subscriptions
                operation.oppositeDTO?.operation.takeIf { eagerSubscription },
            ),
        ).toResult()
    }

    override fun receiveMessage(expectedCorrelationId: Value?, timeout: Long?): MessageValueDTO {
        // The correlation id and timeout go to the scenario as given, nulls included.
        val message = scenario.receiveMessage(
            operation.operation,
            expectedCorrelationId,
            timeout,
        )
        return MessageValueDTO(message.headers, message.payload)
    }
}
