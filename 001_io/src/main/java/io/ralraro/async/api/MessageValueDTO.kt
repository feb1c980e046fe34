/*
 * Exposes a MessageValue's headers, payload, topic, key and timestamp together with a separately
 * parsed header Value, and can render them as one JSON object. The secondary constructor builds
 * both from a map of header Values. It converts each header to its native form and drops headers
 * whose native value is null.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MessageValueDTO(
    private val messageValue: MessageValue,
    val parsedHeadersValue: Value,
) {
    val headers : Map<String, @JvmSuppressWildcards Any?> = messageValue.headers
    val payload: Value = messageValue.payload
    val topic: String = messageValue.topic
    val key: Value? = messageValue.key
    /**
     * Read from the metadata key "TIMESTAMP"; null when the key is absent.
     */
    val timestamp: Any? = messageValue.metadata["TIMESTAMP"]

    constructor(
        headers: Map<String, Value>,
        payload: Value
    ): this(
        MessageValue(
            headers = headers
                .mapNotNull { (name, value) -> value.toNativeValue()?.let { name to it } }
                .toMap(),
            payload = payload
        ),
        JSONObjectValue(headers)
    )

    fun toStringLiteral(): String {
        return messageValue.describe()
    }

    /**
     * Header and payload are always present. Topic is added only when not blank, while key and
     * timestamp are added only when non-null, with the timestamp stored as its string form.
     */
    fun toValue(): JSONObjectValue {
        return JSONObjectValue(
            linkedMapOf<String, Value>(
                "header" to parsedHeadersValue,
                "payload" to payload
            ).apply {
                if (topic.isNotBlank()) put("topic", StringValue(topic))
                key?.let { put("key", it) }
                timestamp?.let {
                    put("timestamp", StringValue(it.toString()))
                }
            }
        )
    }
}
