/*
 * Adapts an AvroPattern to ValueStrategy, with each of the three operations turning a message's
 * payload through the delegate. evaluate decodes the binary payload against the resolver, toValue
 * gives its JSON value, and transform produces a MessageBody.
 */
package io.ralraro.async.internal.messages

import io.ralraro.async.constants.newLine
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.avro.AvroPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value

internal class AvroPayloadMatcher(private val delegate: AvroPattern) : ValueStrategy {
    override fun evaluate(message: MessageValue, resolver: Resolver): Value {
        return try {
            delegate.parseBinary(message.payload, resolver)
        } catch (error: Throwable) {
            val errorMessage =
                "Could not parse the payload '${message.payloadAsString()}' using the avro schema:${newLine}${delegate.codec.schema}. Reason/s:${newLine}${error.message}"
            debugLogWithTag(errorMessage)
            throw ContractException(errorMessage)
        }
    }

    override fun toValue(message: MessageValue): Value {
        return delegate.toJsonValue(message.payload)
    }

    override fun transform(message: MessageValue): MessageBody {
        return delegate.toPayload(message.payload)
    }
}
