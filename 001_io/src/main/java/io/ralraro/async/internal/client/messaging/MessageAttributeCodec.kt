/*
 * Turns values into SQS string message attributes and back. Strings pass through unchanged, other
 * values are written as JSON text, and decoding removes one layer of JSON string quoting.
 */
package io.ralraro.async.internal.client.messaging

import com.fasterxml.jackson.databind.ObjectMapper
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue

internal object MessageAttributeCodec {
    fun encodeAttribute(value: Any): MessageAttributeValue =
        MessageAttributeValue.builder()
            .dataType("String")
            .stringValue(serialize(value))
            .build()

    fun decodeAttribute(attribute: MessageAttributeValue): Any {
        val value = attribute.stringValue() ?: return ""
        return when {
            attribute.dataType()?.startsWith("String") == true -> unquote(value)
            else -> value
        }
    }

    private val mapper = ObjectMapper()

    private fun serialize(value: Any): String = when (value) {
        is String -> value
        else -> mapper.writeValueAsString(value)
    }

    private fun unquote(value: String): String {
        // Only text wrapped in double quotes is parsed as a JSON string, so the text "a", quotes
        // included, becomes a; if parsing fails the raw text is kept.
        return if (value.startsWith("\"") && value.endsWith("\"")) {
            runCatching { mapper.readValue(value, String::class.java) }.getOrElse { value }
        } else {
            value
        }
    }
}
