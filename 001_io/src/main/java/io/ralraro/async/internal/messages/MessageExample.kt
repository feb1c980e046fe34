/*
 * Pairs an example name with a MessageValue and exposes its headers and payload as raw data,
 * parsed Values and text. The companion builds one MessageExample per example in an AsyncAPI v3 or
 * v2.6 message, turning a null name into an empty string and a message without examples into an
 * empty list.
 */
package io.ralraro.async.internal.messages

import com.asyncapi.v3._0_0.model.channel.message.Message
import io.ralraro.async.asString
import io.ralraro.core.value.Value

data class MessageExample(
    val name: String,
    val message: MessageValue,
) {
    val headers: Map<String, Any?>
        get() = message.headers
    /**
     * Serialises the headers map with asString and parses the result again on every access.
     */
    val headersValue: Value
        get() = ValueParser.parse(message.headers.asString())
    val payloadValue: Value
        get() = message.payload
    val payloadText: String
        get() = message.payloadText()
    /**
     * Parsed from payloadText on every access, unlike payloadValue, which returns the stored
     * payload directly.
     */
    val payloadTextValue: Value
        get() = ValueParser.parse(payloadText)
    /**
     * Read from the message's contentType header; empty when the message has none.
     */
    val contentType: String
        get() = message.headers["contentType"]?.toString().orEmpty()

    override fun toString(): String = "MessageExample(name=$name, value=$message)"

    companion object {
        fun fromLegacyMessage(message: Message): List<MessageExample> {
            return message.examples?.map {
                MessageExample(it.name ?: "",MessageValue.factory.fromExample(it))
            }.orEmpty()
        }

        fun fromLegacyMessage(message: com.asyncapi.v2._6_0.model.channel.message.Message): List<MessageExample> {
            return message.examples?.map {
                MessageExample(it.name ?: "",MessageValue.factory.fromExample(it))
            }.orEmpty()
        }
    }
}
