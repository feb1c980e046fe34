/*
 * Defines the shared steps for turning a MessageValue into an SNS or SQS request. buildRequest
 * sets target and body, then encoded attributes, then FIFO group settings, and then calls build;
 * implementers supply the setters and attribute conversion.
 */
package io.ralraro.async.internal.client.messaging

import io.ralraro.async.internal.messages.MessageValue

internal interface MessageRequestBuilder<R : Any, V : Any> {
    fun setTargetAndBody(target: String, body: String)
    fun setMessageAttributes(attributes: Map<String, V?>)
    fun toAttributeValue(value: Any): V?
    fun setMessageGroupId(groupId: String)
    fun setDeduplicationId(deduplicationId: String)
    fun build(): R

    fun buildRequest(target: String, messageValue: MessageValue): R {
        // Kotlin's String(ByteArray) decodes the payload as UTF-8.
        setTargetAndBody(target, String(messageValue.payloadBytes()))

        val attributes = messageValue.headerParser.messageAttributes()
        applyEncodedAttributes(attributes)

        val groupMetadata = messageValue.headerParser.fifoAttributes()
        applyFifoGroupSettings(target, groupMetadata)

        return build()
    }

    private fun applyEncodedAttributes(attributes: Map<String, Any>) {
        if (attributes.isEmpty()) return
        val encoded = attributes.mapValues { (_, value) -> toAttributeValue(value) }
        setMessageAttributes(encoded)
    }

    // Group and deduplication ids only apply to FIFO targets
    private fun applyFifoGroupSettings(target: String, attributes: Map<String, String>) {
        // Any target containing ".fifo" anywhere counts; a missing group id falls back to
        // "default-group", while the deduplication id is set only when present.
        if (!target.contains(".fifo")) return
        val groupId = attributes["messageGroupId"] ?: "default-group"
        setMessageGroupId(groupId)
        attributes["messageDeduplicationId"]?.let { setDeduplicationId(it) }
    }
}
