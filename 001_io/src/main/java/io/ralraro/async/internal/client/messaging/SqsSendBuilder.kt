/*
 * Fills an SQS SendMessageRequest through the MessageRequestBuilder steps: the target becomes the
 * queue URL, the body the message body, and the FIFO ids the group and deduplication fields.
 * Attribute values go through MessageAttributeCodec, so non-string values arrive as JSON text.
 */
package io.ralraro.async.internal.client.messaging

import io.ralraro.async.internal.messages.MessageValue
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue
import software.amazon.awssdk.services.sqs.model.SendMessageRequest

internal class SqsSendBuilder : MessageRequestBuilder<SendMessageRequest, MessageAttributeValue> {
    /**
     * Held for the instance's lifetime, so values set for one request stay in place for any later
     * build on the same instance.
     */
    private val sendRequestBuilder: SendMessageRequest.Builder = SendMessageRequest.builder()

    override fun setTargetAndBody(target: String, body: String) {
        sendRequestBuilder.queueUrl(target).messageBody(body)
    }

    override fun setMessageAttributes(attributes: Map<String, MessageAttributeValue?>) {
        sendRequestBuilder.messageAttributes(attributes)
    }

    fun toMessageAttributeValue(value: Any): MessageAttributeValue =
        MessageAttributeCodec.encodeAttribute(value)

    override fun toAttributeValue(value: Any): MessageAttributeValue? = toMessageAttributeValue(value)

    override fun setMessageGroupId(groupId: String) {
        sendRequestBuilder.messageGroupId(groupId)
    }

    override fun setDeduplicationId(deduplicationId: String) {
        sendRequestBuilder.messageDeduplicationId(deduplicationId)
    }

    fun buildSendMessageRequest(): SendMessageRequest = sendRequestBuilder.build()

    override fun build(): SendMessageRequest = buildSendMessageRequest()

    fun toSendMessageRequest(target: String, messageValue: MessageValue): SendMessageRequest =
        buildRequest(target, messageValue)
}
