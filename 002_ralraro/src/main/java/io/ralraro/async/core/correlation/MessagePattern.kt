/*
 * Describes one message as a headers pattern, a payload pattern, named examples and an optional
 * correlation-id pattern. validate checks a received MessageEntry in this order: headers, then
 * payload, then an optional comparison with an example, returning the first failure it meets.
 * generateMessage builds an entry from generated values or from an example, then injects a
 * correlation value. The correlation methods hand off to CorrelationIdPattern and return null when
 * none is configured.
 */
package io.ralraro.async.core.correlation

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.asString
import io.ralraro.async.core.avro.schema.AvroSchemaPattern
import io.ralraro.async.core.model.schema.codec.AvroSchemaType
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class MessagePattern(
    val name: String,
    val headersPattern: Pattern,
    val payloadPattern: Pattern,
    val examples: List<MessageExample>,
    val correlationIdPattern: CorrelationIdPattern? = null,
) {
    fun usesAvroSchema(): Boolean {
        return payloadPattern is AvroSchemaPattern && payloadPattern.codec is AvroSchemaType
    }

    fun validate(
        entry: MessageEntry,
        resolver: Resolver,
        example: MessageExample? = null,
        checkExample: Boolean = false,
    ): Result {
        val headers: JSONObjectValue = entry.headersValue(headersPattern, resolver)
        // A payload that cannot be parsed becomes a Failure result instead of an exception. Header
        // extraction on the line above sits outside this guard, so its exceptions still propagate.
        val payload: Value = try {
            parsePayload(entry, resolver)
        } catch (e: Exception) {
            return Result.Failure("Failed to parse payload: ${e.message.orEmpty()}")
        }

        val headersResult = headersPattern.matches(headers, resolver)
        if (headersResult.isSuccess().not()) {
            return headersResult
        }

        val payloadResult = payloadPattern.matches(payload, resolver)
        if (payloadResult.isSuccess().not()) {
            return payloadResult
        }

        // The example is compared only when an example is supplied and checkExample is true. The
        // payload comparison uses entry.parsedValue rather than the payload parsed above.
        if (example != null && checkExample) {
            val headersExampleResult = matchExactOrType(
                first = parseValue(example.valueMap.asString()),
                second = headers,
                resolver = resolver,
            )
            if (headersExampleResult.isSuccess().not()) {
                return headersExampleResult
            }

            val payloadExampleResult = matchExactOrType(
                first = parseValue(example.getPayloadText()),
                second = entry.parsedValue,
                resolver = resolver,
            )
            if (payloadExampleResult.isSuccess().not()) {
                return payloadExampleResult
            }
        }

        return Result.Success()
    }

    fun generateMessage(
        resolver: Resolver,
        name: String,
        example: MessageExample? = null,
        value: Value? = null,
    ): MessageEntry {
        try {
            // Without an example, both payload and headers are generated from their patterns. With
            // an example, the example's payload text is parsed through the payload pattern and its
            // header map is used unchanged.
            val payload = if (example == null) {
                payloadPattern.generate(resolver)
            } else {
                payloadPattern.parse(example.getPayloadText(), resolver)
            }

            val headers: Map<String, Any> = if (example == null) {
                // The generated headers value is rendered to its displayable text and read back by
                // Jackson into a map. The cast to Map<String, Any> is unchecked.
                ObjectMapper().readValue(
                    headersPattern.generate(resolver).displayableValue(),
                    Map::class.java
                ) as Map<String, Any>
            } else {
                example.valueMap
            }

            return applyCorrelation(
                value = value,
                entry = MessageEntry.create(
                    name = name,
                    headers = headers,
                    payload = payload,
                ),
                resolver = resolver,
            )
        } catch (e: Exception) {
            // Any exception from generation, parsing or correlation injection is rethrown as a
            // ContractException that keeps only the message.
            throw ContractException(e.message.orEmpty())
        }
    }

    fun findExample(name: String): MessageExample? {
        // If several examples share a name, the first one in list order is returned.
        return examples.firstOrNull { it.name == name }
    }

    fun extractCorrelationId(entry: MessageEntry, resolver: Resolver): ReturnValue<Value>? {
        // A null result means no correlation pattern is configured, which callers can tell apart
        // from an extraction result.
        return correlationIdPattern?.extractCorrelationValue(entry, resolver)
    }

    fun matchCorrelation(value: Value, entry: MessageEntry, resolver: Resolver): Result? {
        return correlationIdPattern?.matchCorrelation(value, entry, resolver)
    }

    // Avro payloads are decoded with the schema; anything else is parsed as plain text.
    private fun parsePayload(entry: MessageEntry, resolver: Resolver): Value {
        // When Avro decoding fails, the payload text and the schema text are logged and then
        // thrown as a ContractException, which validate turns into a Failure.
        return if (payloadPattern is AvroSchemaPattern) {
            try {
                payloadPattern.parse(entry.getAvroPayloadString(payloadPattern), resolver)
            } catch (throwable: Throwable) {
                val message = "Could not parse the payload '${entry.payloadText}' using the avro schema:" +
                    newLine +
                    payloadPattern.codec.schemaText()
                debugLogWithTag(message)
                throw ContractException(message)
            }
        } else {
            parseValue(entry.payloadText)
        }
    }

    private fun matchExactOrType(first: Value, second: Value, resolver: Resolver): Result {
        // The first argument is the expected side: it is turned into a pattern and matched against
        // the second, actual value.
        val payloadToMatch = first.exactMatchElseType()
        return payloadToMatch.matches(second, resolver)
    }

    private fun applyCorrelation(value: Value?, entry: MessageEntry, resolver: Resolver): MessageEntry {
        // Injection is skipped, and the entry is returned unchanged, when there is no correlation
        // pattern or no value to inject.
        if (correlationIdPattern == null || value == null) {
            return entry
        }
        return correlationIdPattern.injectCorrelation(value, entry, resolver)
    }
}
