/*
 * Turns a message payload into other forms. evaluate always parses the payload text. toValue
 * parses only a BinaryValue payload and returns any other payload unchanged. transform wraps the
 * payload bytes in a BinaryBody.
 */
package io.ralraro.async.internal.messages

import io.ralraro.core.Resolver
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value

internal object MessageBodyMapper : ValueStrategy {
    override fun evaluate(message: MessageValue, resolver: Resolver): Value {
        return ValueParser.parse(message.payloadAsString())
    }

    override fun toValue(message: MessageValue): Value {
        return if (message.payload is BinaryValue) ValueParser.parse(message.payloadAsString())
        else message.payload
    }

    override fun transform(message: MessageValue): MessageBody {
        return MessageBody.BinaryBody(message.payloadAsBytes())
    }
}
