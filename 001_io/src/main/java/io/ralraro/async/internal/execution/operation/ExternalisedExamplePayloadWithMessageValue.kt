/*
 * Bundles a payload shaped for externalised examples with the MessageValue it was built from, so
 * callers can use either form.
 */
package io.ralraro.async.internal.execution.operation

import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.internal.messages.MessageValue

data class ExternalisedExamplePayloadWithMessageValue(
    val externalisedExamplePayload: ExternalisedExamplePayload,
    val messageValue: MessageValue
) {
    /**
     * Shorter alias for the wrapped payload.
     */
    val payload: ExternalisedExamplePayload get() = externalisedExamplePayload
}
