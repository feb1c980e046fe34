/*
 * Wraps a named example around a MessageEntry and passes through that entry's header map, parsed
 * value and payload strings. The companion functions turn the examples of an AsyncAPI 2.6.0 or
 * 3.0.0 message into one MessageExample each, in the same way for both versions.
 */
package io.ralraro.async.core.correlation

import com.asyncapi.v3._0_0.model.channel.message.Message
import io.ralraro.core.value.Value

data class MessageExample(val name: String, val value: MessageEntry) {
    val valueMap: Map<String, Any> get() = value.valueMap

    fun getParsedValue(): Value {
        return value.parsedValue
    }

    fun getPayloadText(): String {
        return value.payloadText
    }

    fun getPayloadString(): String {
        return value.payloadString
    }

    companion object {
        fun fromMessage2Version6(message: com.asyncapi.v2._6_0.model.channel.message.Message): List<MessageExample> {
            // A null examples list yields an empty result. An example without a name is kept with
            // an empty name, so a lookup by name can only reach it through that empty name.
            val examples = message.examples.orEmpty()
            return examples.map { example ->
                MessageExample(
                    name = example.name ?: "",
                    value = MessageEntry.fromExample(example)
                )
            }
        }

        fun fromMessage3Version0(message: Message): List<MessageExample> {
            val examples = message.examples.orEmpty()
            return examples.map { example ->
                MessageExample(
                    name = example.name ?: "",
                    value = MessageEntry.fromExample(example)
                )
            }
        }
    }
}
