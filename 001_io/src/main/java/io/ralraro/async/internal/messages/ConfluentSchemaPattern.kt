/*
 * Adapts a JsonSchemaPattern to the ValueStrategy interface by handing each message's payload to
 * the delegate for parsing, JSON conversion or wire encoding.
 */
package io.ralraro.async.internal.messages

import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.pattern.jsonschema.JsonSchemaPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value

internal  class ConfluentSchemaPattern(
    private val delegate: JsonSchemaPattern,
) : ValueStrategy {
    override fun evaluate(message: MessageValue, resolver: Resolver): Value {
        try {
            return delegate.parseBinary(
                value = message.payload,
                resolver = resolver,
            )
        } catch (err: Throwable) {
            // Any Throwable, Errors included, is rethrown as a ContractException that carries only
            // the original message text after a newline.
            throw ContractException("Could not parse the payload using the Confluent JSON schema. Reason/s:${newLine}${err.message}")
        }
    }

    override fun toValue(message: MessageValue): Value {
        return delegate.toJsonValue(message.payload)
    }

    override fun transform(message: MessageValue): MessageBody {
        return delegate.toWirePayload(message.payload)
    }
}
