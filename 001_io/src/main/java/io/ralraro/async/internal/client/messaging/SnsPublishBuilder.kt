/*
 * Fills an SNS PublishRequest through the MessageRequestBuilder steps: the target becomes the
 * topic ARN, the body the message, and the FIFO ids the group and deduplication fields. The
 * wrapped SDK builder lives as long as the instance, so one instance keeps state from every call
 * made on it.
 */
package io.ralraro.async.internal.client.messaging

import io.ralraro.async.internal.messages.MessageValue
import software.amazon.awssdk.services.sns.model.MessageAttributeValue
import software.amazon.awssdk.services.sns.model.PublishRequest

internal class SnsPublishBuilder : MessageRequestBuilder<PublishRequest, MessageAttributeValue> {
    private val publishRequestBuilder: PublishRequest.Builder = PublishRequest.builder()

    override fun setTargetAndBody(target: String, body: String) {
        publishRequestBuilder.topicArn(target).message(body)
    }

    override fun setMessageAttributes(attributes: Map<String, MessageAttributeValue?>) {
        publishRequestBuilder.messageAttributes(attributes)
    }

    fun toMessageAttributeValue(value: Any): MessageAttributeValue? =
        MessageAttributeValue.builder()?.dataType("String")?.stringValue(value.toString())?.build()

    override fun toAttributeValue(value: Any): MessageAttributeValue? = toMessageAttributeValue(value)

    override fun setMessageGroupId(groupId: String) {
        publishRequestBuilder.messageGroupId(groupId)
    }

    override fun setDeduplicationId(deduplicationId: String) {
        publishRequestBuilder.messageDeduplicationId(deduplicationId)
    }

    fun buildPublishRequest(): PublishRequest = publishRequestBuilder.build()

    override fun build(): PublishRequest = buildPublishRequest()

    /**
     * Runs the shared buildRequest sequence on this instance.
     */
    fun toPublishRequest(target: String, messageValue: MessageValue): PublishRequest =
        buildRequest(target, messageValue)
}
