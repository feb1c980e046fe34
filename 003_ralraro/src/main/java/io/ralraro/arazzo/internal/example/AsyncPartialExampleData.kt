/*
 * Builds one async example around a step as a send message and a receive message, each with a
 * payload, headers and its operation. A factory method starts it with one message holding a
 * default payload. withOperation may then add the counterpart message from another step.
 * complete() derives any still-missing side from the operation's opposite and fills blanks in
 * both, after which toValue() emits the pair as JSON. Every method returns a new copy, so an
 * instance is never changed in place.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * The step supplies the resolver for filling blanks and the stepId used in toValue(). otherStep is
 * null from the factory and is set only by withOperation.
 */
data class AsyncPartialExampleData(
    val step: AsyncStep,
    val otherStep: AsyncStep? = null,
    val exampleData: AsyncExampleData,
    val contextName: String
): PartialExampleData {
    override val stepNode: ArazzoStep
        get() = step

    /**
     * Reads the send message's payload, or NullValue when there is no send message yet.
     */
    override val requestBody: Value
        get() = exampleData.send?.payload ?: NullValue

    /**
     * Same for the receive message.
     */
    override val responseBody: Value
        get() = exampleData.receive?.payload ?: NullValue

    /**
     * Replaces the payload of the send message, which is what requestBody reads back through
     * withRequestBody. If send is null it stays null and the value is dropped.
     */
    fun withReceivePayload(value: Value): AsyncPartialExampleData {
        return copy(exampleData = exampleData.copy(send = exampleData.send?.copyWith(payload = value)))
    }

    /**
     * Replaces the receive message's payload, which responseBody reads back. Nothing changes when
     * receive is null.
     */
    fun withSendPayload(value: Value): AsyncPartialExampleData {
        return copy(exampleData = exampleData.copy(receive = exampleData.receive?.copyWith(payload = value)))
    }

    override fun withRequestBody(value: Value): PartialExampleData {
        return withReceivePayload(value)
    }

    override fun withResponseBody(value: Value): PartialExampleData {
        return withSendPayload(value)
    }

    /**
     * Only HEADER can be set. The name is added to the send message's headers, replacing any entry
     * with the same name. Other types throw, and a missing send message stays missing.
     */
    fun withRequestParameter2(name: String, value: Value, parameterType: ParameterType): AsyncPartialExampleData {
        if (parameterType == ParameterType.HEADER) {
            return copy(exampleData = exampleData.copy(
                send = exampleData.send?.run {
                    copyWith(headers = this.headers + (name to value))
                }
            ))
        }

        throw IllegalArgumentException("Cannot update request parameter $parameterType")
    }


    /**
     * Same as withRequestParameter2, but on the receive message's headers.
     */
    fun withResponseParameter2(name: String, value: Value, parameterType: ParameterType): AsyncPartialExampleData {
        if (parameterType == ParameterType.HEADER) {
            return copy(exampleData = exampleData.copy(
                receive = exampleData.receive?.run {
                    copyWith(headers = this.headers + (name to value))
                }
            ))
        }

        throw IllegalArgumentException("Cannot update response parameter $parameterType")
    }

    override fun withRequestParameter(name: String, value: Value, parameterType: ParameterType): PartialExampleData {
        return withRequestParameter2(name, value, parameterType)
    }

    override fun withResponseParameter(name: String, value: Value, parameterType: ParameterType): PartialExampleData {
        return withResponseParameter2(name, value, parameterType)
    }

    /**
     * Needs at least one message, otherwise it throws. With only one message, the other is built
     * from that message's opposite operation; for example, send alone gives a receive whose
     * payload is the default for oppositeDTO.payloadPattern. Both messages then go through
     * fillInBlanks.
     */
    override fun complete(): AsyncPartialExampleData {
        val (sendMessage, receiveMessage) = when {
            exampleData.send != null && exampleData.receive != null -> {
                exampleData.send to exampleData.receive
            }

            exampleData.send != null -> {
                exampleData.send to buildReceiveFromSend(exampleData.send!!)
            }

            exampleData.receive != null -> {
                buildSendFromReceive(exampleData.receive!!) to exampleData.receive!!
            }

            else -> throw IllegalArgumentException("Async example must have at least send or receive")
        }

        return copy(
            exampleData = exampleData.copy(
                send = fillInBlanks(sendMessage),
                receive = fillInBlanks(receiveMessage),
            )
        )
    }

    /**
     * Requires both messages, so call complete() first. The name joins contextName and stepId with
     * an underscore, so ctx and s1 give ctx_s1. The send message is written under the "receive"
     * key and the receive message under "send".
     */
    override fun toValue(): Value {
        val send = exampleData.send
        val receive = exampleData.receive
        if (send != null && receive != null) {
            return JSONObjectValue(
                mapOf(
                    "name" to StringValue(listOf(contextName, step.stepId).joinToString("_")),
                    "receive" to JSONObjectValue(mapOf(
                        "topic" to StringValue(send.operationDTO.topic),
                        "headers" to JSONObjectValue(send.headers),
                        "payload" to requestBody
                    )),
                    "send" to JSONObjectValue(mapOf(
                        "topic" to StringValue(receive.operationDTO.topic),
                        "headers" to JSONObjectValue(receive.headers),
                        "payload" to responseBody
                    ))
                )
            )
        }

        throw IllegalArgumentException("Async example must have send and receive")
    }

    // True only when the message for this action is still missing and the opposite message uses the same exchange
    fun matchesExchange(action: StepObjectAction, operation: OperationDTO): Boolean {
        // When the message for the action is present, let yields false and that is returned. Only
        // when it is null is the opposite message's exchange compared.
        return when(action) {
            StepObjectAction.Send -> exampleData.send
            StepObjectAction.Receive -> exampleData.receive
        }?.let { false } ?: return when(action) {
            StepObjectAction.Send -> exampleData.receive
            StepObjectAction.Receive -> exampleData.send
        }?.operationDTO?.exchange == operation.exchange
    }

    /**
     * The default payload comes from the other step's resolver, not this step's. The new message
     * replaces whatever was in the slot for the action.
     */
    fun withOperation(otherStep: AsyncStep, action: StepObjectAction, operation: OperationDTO): AsyncPartialExampleData {
        val value = defaultValueFor(operation.payloadPattern, otherStep.resolver3)

        return when(action) {
            StepObjectAction.Send -> copy(
                otherStep = otherStep,
                exampleData = exampleData.copy(send = AsyncExampleMessage(value, operationDTO = operation))
            )
            StepObjectAction.Receive -> copy(
                otherStep = otherStep,
                exampleData = exampleData.copy(receive = AsyncExampleMessage(value, operationDTO = operation))
            )
        }
    }

    /**
     * Fills gaps against the operation's patterns using this step's resolver. The filled headers
     * must come back as a JSON object, and a null or other value throws.
     */
    private fun fillInBlanks(message: AsyncExampleMessage): AsyncExampleMessage {
        val headers = message.operationDTO.headersPattern.fillInTheBlanks(JSONObjectValue(message.headers), step.resolver3).value!! as JSONObjectValue
        return message.copyWith(
            payload = message.operationDTO.payloadPattern.fillInTheBlanks(message.payload, step.resolver3).value,
            headers = headers.jsonObject
        )
    }

    /**
     * Throws when the operation has no opposite. Otherwise it makes a message for the opposite
     * operation with a default payload.
     */
    private fun buildSendFromReceive(message: AsyncExampleMessage): AsyncExampleMessage {
        val oppositeDTO = message.operationDTO.oppositeDTO ?: throw IllegalArgumentException("Cannot build send from receive: no opposite operation found")
        val value = defaultValueFor(oppositeDTO.payloadPattern, step.resolver3)
        return AsyncExampleMessage(value, operationDTO = oppositeDTO)
    }

    /**
     * Mirror of buildSendFromReceive for the receive side.
     */
    private fun buildReceiveFromSend(message: AsyncExampleMessage): AsyncExampleMessage {
        val oppositeDTO = message.operationDTO.oppositeDTO ?: throw IllegalArgumentException("Cannot build receive from send: no opposite operation found")
        val value = defaultValueFor(oppositeDTO.payloadPattern, step.resolver3)
        return AsyncExampleMessage(value, operationDTO = oppositeDTO)
    }

    companion object PartialExampleFactory {
        /**
         * Starts with a single message holding a default payload, in the first slot of
         * AsyncExampleData. otherStep stays null until withOperation.
         */
        fun forSend(step: AsyncStep, operation: OperationDTO, contextName: String): AsyncPartialExampleData {
            val value = defaultValueFor(operation.payloadPattern, step.resolver3)
            return AsyncPartialExampleData(
                step,
                null,
                AsyncExampleData(AsyncExampleMessage(value, operationDTO = operation)),
                contextName
            )
        }

        /**
         * Same, but the message goes in the receive slot.
         */
        fun forReceive(step: AsyncStep, operation: OperationDTO, contextName: String): AsyncPartialExampleData {
            val value = defaultValueFor(operation.payloadPattern, step.resolver3)
            return AsyncPartialExampleData(
                step,
                null,
                AsyncExampleData(receive = AsyncExampleMessage(value, operationDTO = operation)),
                contextName
            )
        }
    }
}
