/*
 * Declares three ways to handle a `MessageValue`: as a `MessageBody`, as a `Value`, or evaluated
 * against a `Resolver`. A factory picks the implementation from the pattern's runtime type.
 */
package io.ralraro.async.internal.messages

import io.ralraro.async.internal.avro.AvroPattern
import io.ralraro.async.internal.pattern.jsonschema.JsonSchemaPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

internal interface ValueStrategy {
    fun transform(value: MessageValue): MessageBody
    fun toValue(value: MessageValue): Value
    fun evaluate(value: MessageValue, resolver: Resolver): Value

    companion object Factory {
        /**
         * An `AvroPattern` or a `JsonSchemaPattern` gets a new dedicated strategy. Every other
         * pattern shares the single `MessageBodyMapper`.
         */
        fun create(pattern: Pattern): ValueStrategy = when (pattern) {
            is AvroPattern -> AvroPayloadMatcher(pattern)
            is JsonSchemaPattern -> ConfluentSchemaPattern(pattern)
            else -> MessageBodyMapper
        }
    }
}
