/*
 * Describes one asynchronous operation bound to a channel and message pattern, and turns it into
 * concrete messages. The payload builders and the validated generators all hand generation to the
 * message pattern, passing the channel address as the topic and any correlation evidence;
 * generateValidMessage then re-checks the result against the same pattern. Most read-only
 * properties simply forward to the pattern or channel. updateSubstitution feeds a generated
 * payload back into a substitution, and checkBackwardCompatibility compares this operation, taken
 * as a reply, with another exchange's reply.
 */
package io.ralraro.async.internal.execution.operation

import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.internal.asyncapi.ChannelDefinition
import io.ralraro.async.internal.messages.CorrelationSource
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.substitution.SubstitutionImpl
import io.ralraro.core.value.Value

data class Operation(
    val name: String,
    val action: Action,
    val channel: ChannelDefinition,
    val messagePattern: MessagePattern,
    val messageExample: MessageExample? = null,
    val operationId: String = "",
    val channelMessageId: String? = null,
) {

    /**
     * Computed once at construction from the channel, so later changes in what the channel returns
     * are not reflected here.
     */
    val topic: String = channel.getAddress()

    /**
     * The getters are renamed for the JVM because a property named firstServerProtocol would
     * otherwise compile to getFirstServerProtocol() and clash with the function of the same
     * signature below.
     */
    val firstServerProtocol: String? @JvmName("firstServerProtocolProperty") get() = getFirstServerProtocol()
    val messageExamples: List<MessageExample> @JvmName("messageExamplesProperty") get() = getMessageExamples()
    val messagePatternName: String @JvmName("messagePatternNameProperty") get() = getMessagePatternName()
    val payloadPattern: Pattern @JvmName("payloadPatternProperty") get() = getPayloadPattern()
    val headersPattern: Pattern @JvmName("headersPatternProperty") get() = getHeadersPattern()
    val correlationJsonPointer: String? @JvmName("correlationJsonPointerProperty") get() = getCorrelationJsonPointer()
    val correlationSource: CorrelationSource? @JvmName("correlationSourceProperty") get() = getCorrelationSource()

    fun generatePayload(
        resolver: Resolver,
        scenarioMatchEvidence: Value? = null
    ): ExternalisedExamplePayloadWithMessageValue {
        return buildPayload(resolver, scenarioMatchEvidence, example = null)
    }

    /**
     * Returns null when the operation has no example, instead of falling back to generation.
     */
    fun generateFromExample(
        resolver: Resolver,
        scenarioMatchEvidence: Value? = null
    ): ExternalisedExamplePayloadWithMessageValue? {
        return messageExample?.let {
            buildPayload(resolver, scenarioMatchEvidence, example = it)
        }
    }

    private fun buildPayload(
        resolver: Resolver,
        scenarioMatchEvidence: Value?,
        example: MessageExample?,
    ): ExternalisedExamplePayloadWithMessageValue {
        val messageValue =
            messagePattern.generateMessage(
                resolver = resolver,
                topic = channel.getAddress(),
                example = example,
                correlationId = scenarioMatchEvidence,
            )
        // A payload with no native value is stored as an empty string; headers are taken raw and
        // the key stays null when absent.
        return ExternalisedExamplePayloadWithMessageValue(
            externalisedExamplePayload =
                ExternalisedExamplePayload(
                    topic = channel.getAddress(),
                    payload = messageValue.payload.toNativeValue() ?: "",
                    headers = messageValue.headerParser.rawHeaders,
                    key = messageValue.key?.toNativeValue(),
                ),
            messageValue = messageValue,
        )
    }

    fun getFirstServerProtocol(): String? {
        return channel.getServers().firstOrNull()?.getProtocol()
    }

    fun getMessagePatternName(): String {
        return messagePattern.name
    }

    fun getMessageExamples(): List<MessageExample> {
        return messagePattern.examples
    }

    fun findExample(name: String): MessageExample? {
        return messagePattern.findExampleByName(name)
    }

    /**
     * Same as generateValidMessage with an empty substitution, so no stored values feed into
     * generation.
     */
    fun generateMessage(resolver: Resolver, scenarioMatchEvidence: Value? = null): MessageValue =
        generateValidMessage(resolver, SubstitutionImpl.empty(), scenarioMatchEvidence)

    fun generateValidMessage(
        resolver: Resolver,
        substitution: Substitution,
        scenarioMatchEvidence: Value? = null
    ): MessageValue {
        // Unlike generatePayload, this always offers the operation's own example and also passes
        // the substitution and operation name.
        val messageValue =
            messagePattern.generateMessage(
                resolver,
                topic,
                messageExample,
                scenarioMatchEvidence,
                substitution,
                name,
            )
        // A generated message that fails its own pattern is rethrown with the operation name,
        // topic and the original report, keeping the first exception as cause.
        try {
            messagePattern.matchMessage(messageValue, resolver).throwOnFailure()
        } catch (e: ContractException) {
            throw ContractException(
                "Generated message violates contract for operation '$name' on topic '$topic':\n${e.report()}",
                cause = e,
            )
        }
        return messageValue
    }

    /**
     * Only an example with payload text stores values from the generated payload; without an
     * example or text, the substitution comes back unchanged.
     */
    fun updateSubstitution(messageValue: MessageValue, substitution: Substitution, resolver: Resolver): Substitution {
        return messageExample?.payloadTextValue?.let { substitution.upsertStoreUsing(it, messageValue.payload, resolver) } ?: substitution
    }

    fun getPayloadPattern(): Pattern {
        return messagePattern.payloadPattern
    }

    fun getHeadersPattern(): Pattern {
        return messagePattern.headersPattern
    }

    /**
     * Both correlation lookups return null when the pattern has no correlation id pattern or
     * config.
     */
    fun getCorrelationJsonPointer(): String? {
        return messagePattern.correlationIdPattern?.correlationConfig?.locationName
    }

    fun getCorrelationSource(): CorrelationSource? {
        return messagePattern.correlationIdPattern?.correlationConfig?.locationType
    }

    /**
     * Checks stop at the first structural break: a missing reply yields one failure, and a
     * different reply topic yields one failure without comparing messages. Only when both exist
     * and topics match are message-level results from the pattern added, with this operation's
     * action passed along.
     */
    fun checkBackwardCompatibility(other: OperationExchange, resolver: Resolver, otherResolver: Resolver): List<Result> {
        val errors = mutableListOf<Result>()
        val otherReply = other.replyOperation

        if (otherReply == null) {
            errors.add(Result.Failure(message = "Removing the reply operation '${this.topic}' is not backwards compatible",
                breadCrumb = "operations.${this.name}.reply.${this.topic}"))
            return errors.toList()
        }

        if (this.topic != otherReply.topic) {
            errors.add(Result.Failure(message = "Changing the reply topic address from '${this.topic}' to '${otherReply.topic}' is not backwards compatible",
                breadCrumb = "operations.${otherReply.name}.reply.channel.${otherReply.channel.getName()}.address"))
            return errors.toList()
        }

        errors.addAll(this.messagePattern.checkBackwardCompatibility(otherReply.messagePattern, "operations.${otherReply.name}.reply.messages", resolver, otherResolver, action))
        return errors.toList()
    }

}
