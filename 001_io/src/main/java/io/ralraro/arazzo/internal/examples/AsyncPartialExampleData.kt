/*
 * Builds an async step's example as a send and receive message pair, where each message is tied to
 * an operation, and grows it from one side toward a full exchange. The factories forSend and
 * forReceive start with one direction, whose payload is resolved from the operation's payload
 * pattern. matchesExchange checks that a direction's slot is still empty and that its exchange
 * matches the other side. withStepAction fills that slot from a second step. The with* helpers
 * return copies with replaced payloads or headers. toExamples builds any missing direction from
 * the opposite operation, fills template blanks and converts values to native form. It yields one
 * AsyncExample per distinct step API, or none if conversion fails.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.async.api.OperationDTO
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

internal data class AsyncPartialExampleData(
    override val step: AsyncStep,
    val otherStep: AsyncStep? = null,
    val exampleData: AsyncExampleData,
    override val contextName: String,
) : PartialExample<AsyncStep> {
    /**
     * A missing direction gives NullValue. The value is fixed when the instance is built, so a
     * copy from withSendPayload gets its own value.
     */
    val sendPayloadValue: Value = exampleData.send?.payload ?: NullValue

    val receivePayloadValue: Value = exampleData.receive?.payload ?: NullValue

    /**
     * Null ids are dropped, and an id shared by step and otherStep appears only once.
     */
    override val stepIds: List<String>
        get() = listOfNotNull(step.stepId, otherStep?.stepId).distinct()

    /**
     * If send is null, the safe call keeps it null, so the new payload is not applied.
     */
    fun withSendPayload(value: Value): AsyncPartialExampleData =
        copy(exampleData = exampleData.copy(send = exampleData.send?.copy(payload = value)))

    /**
     * Only HEADER is accepted, and any other location throws. Adding a pair to the map replaces an
     * existing header of the same name. A null send stays null.
     */
    fun withRequestParameter(name: String, value: Value, location: ParameterLocation): AsyncPartialExampleData {
        return when (location) {
            ParameterLocation.HEADER -> copy(
                exampleData = exampleData.copy(
                    send = exampleData.send?.copy(headers = exampleData.send.headers + (name to value))
                )
            )
            else -> throw IllegalArgumentException("Cannot update request parameter $location")
        }
    }

    fun withReceivePayload(value: Value): AsyncPartialExampleData =
        copy(exampleData = exampleData.copy(receive = exampleData.receive?.copy(payload = value)))

    /**
     * Mirrors withRequestParameter for the receive side, with the same HEADER-only rule and null
     * handling.
     */
    fun withResponseParameter(name: String, value: Value, location: ParameterLocation): AsyncPartialExampleData {
        return when (location) {
            ParameterLocation.HEADER -> copy(
                exampleData = exampleData.copy(
                    receive = exampleData.receive?.copy(headers = exampleData.receive.headers + (name to value))
                )
            )
            else -> throw IllegalArgumentException("Cannot update response parameter $location")
        }
    }

    // Builds the missing direction from the opposite operation and fills in both messages.
    private fun toBothDirections(): AsyncPartialExampleData {
        val send = exampleData.send
        val receive = exampleData.receive
        // With both directions present, both are kept. With one present, the other is derived
        // through oppositeDTO, and that throws when no opposite exists. With neither present, it
        // throws.
        val (actualSend, actualReceive) = when {
            send != null && receive != null -> send to receive
            send != null -> send to buildReceiveFromSend(send)
            receive != null -> buildSendFromReceive(receive) to receive
            else -> throw IllegalArgumentException("Async example must have at least send or receive")
        }
        // Every message is run through fillTemplates, so both directions in the result are
        // non-null and filled.
        return copy(
            exampleData = exampleData.copy(
                send = actualSend.fillTemplates(),
                receive = actualReceive.fillTemplates()
            )
        )
    }

    /**
     * Returns null when the payload or any header of either direction has no native value.
     */
    private fun toExternalisedExample(name: String): ExternalisedExample? {
        val normalized = toBothDirections()
        val send = normalized.exampleData.send ?: return null
        val receive = normalized.exampleData.receive ?: return null
        val sendPayload = send.toPayload() ?: return null
        val receivePayload = receive.toPayload() ?: return null
        return ExternalisedExample(name, sendPayload, receivePayload)
    }

    /**
     * The example is named by the contextName argument, not the property. If step and otherStep
     * share apiData, one example results; otherwise two examples share the same
     * ExternalisedExample.
     */
    override fun toExamples(contextName: String): List<StepExample<AsyncStep>> {
        val example = toExternalisedExample(contextName) ?: return emptyList()
        val steps = listOfNotNull(step, otherStep)
        val uniqueSteps = steps.distinctBy { it.apiData }
        return uniqueSteps.map { StepExample.AsyncExample(contextName, example, it) }
    }

    /**
     * Example: only receive is set, on exchange "x". Asking for Send with an operation on "x"
     * finds an empty send slot and equal exchanges, so it returns true. If both sides are null, it
     * matches only an operation whose exchange is null.
     */
    fun matchesExchange(stepAction: StepObjectAction, operation: OperationDTO): Boolean {
        val existingDirection = when (stepAction) {
            StepObjectAction.Send -> exampleData.send
            StepObjectAction.Receive -> exampleData.receive
        }
        if (existingDirection != null) return false

        val existingExchange = when (stepAction) {
            StepObjectAction.Send -> exampleData.receive
            StepObjectAction.Receive -> exampleData.send
        }?.operationDTO?.exchange

        return existingExchange == operation.exchange
    }

    /**
     * Replaces the chosen direction without checking it first, and records the step as otherStep,
     * replacing any earlier one. The payload comes from the new step's resolver.
     */
    fun withStepAction(step: AsyncStep, stepAction: StepObjectAction, operation: OperationDTO): AsyncPartialExampleData {
        return when (stepAction) {
            StepObjectAction.Send -> copy(
                otherStep = step,
                exampleData = exampleData.copy(
                    send = AsyncExampleMessage(operation.payloadPattern.resolveExample(step.resolver), operationDTO = operation)
                )
            )

            StepObjectAction.Receive -> copy(
                otherStep = step,
                exampleData = exampleData.copy(
                    receive = AsyncExampleMessage(operation.payloadPattern.resolveExample(step.resolver), operationDTO = operation)
                )
            )
        }
    }

    /**
     * Always uses this instance's step.resolver, even for the message added from otherStep. The
     * cast throws if the headers pattern yields anything other than a JSONObjectValue.
     */
    private fun AsyncExampleMessage.fillTemplates(): AsyncExampleMessage {
        val filledHeaders = operationDTO.headersPattern
            .fillInTheBlanks(JSONObjectValue(headers), step.resolver).value as JSONObjectValue
        return copy(
            payload = operationDTO.payloadPattern.fillInTheBlanks(payload, step.resolver).value,
            headers = filledHeaders.jsonObject
        )
    }

    private fun AsyncExampleMessage.toPayload(): ExternalisedExamplePayload? {
        val mainPayload = payload.toNativeValue() ?: return null
        // The return inside mapValues exits toPayload itself, so one header without a native value
        // makes the whole payload null.
        val headers = this.headers.mapValues { it.value.toNativeValue() ?: return null }
        return ExternalisedExamplePayload(operationDTO.topic, mainPayload, headers)
    }

    private fun buildSendFromReceive(message: AsyncExampleMessage): AsyncExampleMessage {
        // The derived message takes its topic and patterns from the opposite operation, and its
        // payload is a freshly resolved example.
        val oppositeOperation = message.operationDTO.oppositeDTO
            ?: throw IllegalArgumentException("Cannot build send from receive: no opposite operation found")
        return AsyncExampleMessage(
            oppositeOperation.payloadPattern.resolveExample(step.resolver),
            operationDTO = oppositeOperation
        )
    }

    private fun buildReceiveFromSend(message: AsyncExampleMessage): AsyncExampleMessage {
        // Same as buildSendFromReceive but in the other direction, and it throws if no opposite
        // operation is linked.
        val oppositeOperation = message.operationDTO.oppositeDTO
            ?: throw IllegalArgumentException("Cannot build receive from send: no opposite operation found")
        return AsyncExampleMessage(
            oppositeOperation.payloadPattern.resolveExample(step.resolver),
            operationDTO = oppositeOperation
        )
    }

    /**
     * Both factories start with exactly one direction and no otherStep.
     */
    companion object {
        fun forSend(step: AsyncStep, operation: OperationDTO, contextName: String): AsyncPartialExampleData {
            val data = AsyncExampleData(
                send = AsyncExampleMessage(operation.payloadPattern.resolveExample(step.resolver), operationDTO = operation),
                receive = null
            )
            return AsyncPartialExampleData(step = step, otherStep = null, exampleData = data, contextName = contextName)
        }

        fun forReceive(step: AsyncStep, operation: OperationDTO, contextName: String): AsyncPartialExampleData {
            val data = AsyncExampleData(
                send = null,
                receive = AsyncExampleMessage(operation.payloadPattern.resolveExample(step.resolver), operationDTO = operation)
            )
            return AsyncPartialExampleData(step = step, otherStep = null, exampleData = data, contextName = contextName)
        }
    }
}
