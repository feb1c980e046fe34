/*
 * Represents one asynchronous message (headers, payload, topic, optional key and report metadata)
 * and matches it against message patterns and candidate operations. matchMessage returns the first
 * pattern that accepts the message, or throws with the errors from every pattern. selectCandidate
 * first looks for a same-topic operation whose example matches, then falls back to schema matches.
 * Payload helpers turn binary content into text or bytes and try JSON parsing, and the companion
 * builds instances from externalised examples and from AsyncAPI v2.6 and v3 examples.
 */
package io.ralraro.async.internal.messages

import com.asyncapi.v3._0_0.model.channel.message.MessageExample
import com.fasterxml.jackson.annotation.JsonIgnore
import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.internal.errors.MismatchException
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * The getter annotation keeps consumptionPosition out of Jackson serialization, and topic defaults
 * to empty, so instances built by the example factories carry no topic.
 */
data class MessageValue(
    val headers: Map<String, Any?>,
    val payload: Value,
    val topic: String = "",
    val metadataForReport: Map<String, Any?> = mapOf(),
    val key: Value? = null,
    @get:JsonIgnore val consumptionPosition: Marker? = null,
) {
    /**
     * Read-only alias of metadataForReport, returning the same map.
     */
    val metadata: Map<String, Any?> get() = metadataForReport

    /**
     * Unlike copy, topic and metadataForReport are always kept; only headers, payload, key and the
     * consumption marker can be replaced.
     */
    fun copyWith(
        headers: Map<String, Any?> = this.headers,
        payload: Value = this.payload,
        key: Value? = this.key,
        marker: Marker? = this.consumptionPosition,
    ): MessageValue = copy(headers = headers, payload = payload, key = key, consumptionPosition = marker)

    /**
     * Null header values are dropped before wrapping, and a new MessageHeaders is built on every
     * access.
     */
    val headerParser: MessageHeaders
        get() = MessageHeaders(headers.filterValues { it != null }.mapValues { it.value!! })

    fun matchMessage(
        messageTypes: List<MessagePattern>,
        resolver: Resolver,
        mode: ExecutionMode,
        messageExample: String? = null,
    ): MessagePattern {
        // Every pattern is tried even when an earlier one matches, because map is eager, which
        // yields a failure entry for each type that does not match.
        val results: List<ReturnValue<MessagePattern>> =
            messageTypes.map {
                val match = it.matchMessage(this, resolver)
                if (match.isSuccess()) {
                    HasValue(it)
                } else {
                    val errorMessage =
                        "When matched against the message type '${it.name}', encountered these errors:$newLine${match.reportString()}"
                    HasFailure(Result.Failure(errorMessage), errorMessage)
                }
            }

        // List order decides ties: if patterns A and B both match, A is returned.
        results.filterIsInstance<HasValue<MessagePattern>>().firstOrNull()?.value?.let { return it }

        val errorMessages =
            results.filterIsInstance<HasFailure<MessagePattern>>().joinToString(newLine) { it.message.orEmpty() }
        // When an example string is supplied, the error blames that example; otherwise it prints
        // the message itself.
        val finalMessage =
            messageExample?.let {
                "Invalid example '$messageExample'. Please provide a schema valid example. Reason/s:$newLine$errorMessages"
            }
                ?: "No matching pattern found for message:$newLine$this$newLine$errorMessages"
        // Only TEST mode also logs to the console; every mode throws.
        if (mode == ExecutionMode.TEST) {
            consoleLogWithTag(finalMessage, mode)
        }
        throw ContractException(withTag(finalMessage, mode))
    }

    // Prefers a candidate whose example matches; otherwise the first schema match, favouring those with an example
    fun selectCandidate(
        candidateOperations: List<OperationExchange>,
        resolver: Resolver,
        selector: (OperationExchange) -> Operation,
    ): OperationExchange {
        // An example-backed match on the same topic wins immediately, without collecting any
        // failure reasons.
        findFirstTopicMatch(candidateOperations, resolver, selector)?.let { return it }

        val reasons = mutableListOf<String>()
        val messageTypeMatches = matchingCandidates(candidateOperations, resolver, selector, reasons)
        return when {
            // Reasons only hold schema failures from same-topic candidates, so an empty or wholly
            // off-topic list throws with no reasons.
            messageTypeMatches.isEmpty() -> throw MismatchException("No match found for the message received on the topic '$topic'.", reasons)
            else -> messageTypeMatches.find { selector(it).messageExample != null } ?: messageTypeMatches.first()
        }
    }

    private fun findFirstTopicMatch(
        candidateOperations: List<OperationExchange>,
        resolver: Resolver,
        selector: (OperationExchange) -> Operation,
    ): OperationExchange? =
        candidateOperations
            .filter { candidate -> selector(candidate).topic == topic }
            .find { candidate ->
                val operation = selector(candidate)
                // Operations without an example are skipped here; the schema pass in
                // matchingCandidates can still pick them.
                val messageExample = operation.messageExample ?: return@find false
                operation.messagePattern.matchExchange(this, resolver, messageExample).isSuccess()
            }

    private fun matchingCandidates(
        candidateOperations: List<OperationExchange>,
        resolver: Resolver,
        selector: (OperationExchange) -> Operation,
        reasons: MutableList<String>,
    ): List<OperationExchange> =
        candidateOperations
            .filter { candidate -> selector(candidate).topic == topic }
            .filter { candidate ->
                val operation = selector(candidate)
                val match = operation.messagePattern.matchMessage(this, resolver, operation.messageExample)
                // Failure reasons are recorded as a side effect of the filter, one per rejected
                // same-topic operation, in candidate order.
                reasons.takeUnless { match.isSuccess() }
                    ?.add("The message did not match the schema of '${operation.name}', Reason:$newLine${match.reportString()}")
                match.isSuccess()
            }

    /**
     * Kotlin's String constructor decodes binary payloads as UTF-8 text; every other value uses
     * its string literal.
     */
    fun payloadAsString(): String =
        payload.takeIf { it is BinaryValue }?.let { String((it as BinaryValue).byteArray) } ?: payload.toStringLiteral()

    fun payloadText(): String = payloadAsString()

    /**
     * Binary payloads return their byte array directly; others are rendered through
     * payloadAsString and encoded as UTF-8.
     */
    fun payloadAsBytes(): ByteArray =
        payload.takeIf { it is BinaryValue }?.let { (it as BinaryValue).byteArray } ?: payloadAsString().toByteArray()

    fun payloadBytes(): ByteArray = payloadAsBytes()

    fun headerStrings(): Map<String, String> = headerParser.toStringMap()

    fun describe(
        withTimestamp: Boolean = true,
        printMetadata: PrettyPrintMetadata = PrettyPrintMetadata(),
    ): String {
        // Destructuring is positional, so each label comes from PrettyPrintMetadata's component
        // order rather than from these local names.
        val (sentOnTimestamp, payloadKey, sentOnHeaders, sentOnKey) = printMetadata

        return buildString {
            append("$sentOnKey: $topic$newLine")
            if (withTimestamp) append("$sentOnTimestamp: ${getCurrentTimestamp()}$newLine")
            this@MessageValue.key?.let { append("Key: ${it.toStringLiteral()}$newLine") }
            val payloadLiteral =
                try {
                    // JSON payloads are reformatted through the parser; any Throwable, such as one
                    // from plain text, falls back to the raw text.
                    parsedJSON(this@MessageValue.payloadAsString()).toStringLiteral()
                } catch (e: Throwable) {
                    this@MessageValue.payloadAsString()
                }
            append("$payloadKey: $payloadLiteral$newLine")
            // Headers use the map's own toString, and the text ends without a trailing newline.
            append("$sentOnHeaders: $headers")
        }
    }

    /**
     * Only the payload is replaced, by the value the pattern generates from this message; headers,
     * topic, key and metadata are kept.
     */
    fun applyMessageType(messagePattern: MessagePattern): MessageValue = this.copy(payload = messagePattern.generateValue(this))

    /**
     * Parses the non-null headers against the pattern and returns only the contract view,
     * discarding the raw headers.
     */
    fun matchHeaders(
        headersPattern: Pattern,
        resolver: Resolver,
    ): JSONObjectValue = headerParser.parseHeaders(headersPattern, resolver).contractHeaders

    // Falls back to the raw payload, turning binary content into text, when it is not JSON
    fun withParsedPayload(): MessageValue =
        copy(
            payload =
                runCatching { parsedJSON(payloadAsString()) }
                    .getOrElse { if (payload is BinaryValue) StringValue(payloadAsString()) else payload },
        )

    /**
     * Only the presence of the emptyMessage key counts; its value, even null, is ignored.
     */
    fun isEmptyMessage(): Boolean = metadataForReport.containsKey("emptyMessage")

    companion object {
        // Returns the companion itself, so callers can reach these builders through a property.
        val factory: Companion get() = this

        // A null example gives null; metadata and the consumption marker stay at their defaults.
        fun fromPayload(payloadExample: ExternalisedExamplePayload?): MessageValue? =
            payloadExample?.let {
                MessageValue(
                    headers = it.headers,
                    payload = it.payload.asString().parseValue(),
                    topic = it.topic,
                    key = it.key?.asString()?.parseValue(),
                )
            }

        // Missing headers become an empty map and a missing payload becomes an empty map before
        // parsing, while topic stays empty.
        fun fromExample(example: MessageExample): MessageValue =
            MessageValue(
                headers = example.headers ?: emptyMap(),
                payload = (example.payload ?: emptyMap<String, Any>()).asString().parseValue(),
            )

        fun fromExample(example: com.asyncapi.v2._6_0.model.channel.message.MessageExample): MessageValue =
            MessageValue(
                headers = example.headers ?: emptyMap(),
                payload = (example.payload ?: emptyMap<String, Any>()).asString().parseValue(),
            )

        // Works like the constructor but takes topic first and sets no consumption marker.
        fun create(
            topic: String,
            headers: Map<String, Any?>,
            payload: Value,
            metadata: Map<String, Any?> = emptyMap(),
            key: Value? = null,
        ): MessageValue =
            MessageValue(
                headers = headers,
                payload = payload,
                topic = topic,
                metadataForReport = metadata,
                key = key,
            )
    }
}
