package io.ralraro.async.internal.execution

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.core.Result

/**
 * Represents the result of matching an actual message against its expected pattern.
 * Includes the actual message value, matching result, and protocol information.
 */
data class MessageResult(
    /**
     * The actual message value received, if any.
     */
    val message: MessageValue?,

    /**
     * Result of matching the actual message against the expected pattern.
     */
    val result: Result,

    /**
     * Protocol used for this message.
     */
    val protocol: AsyncProtocol
) {
    /**
     * Check if the matching was successful.
     */
    fun isSuccess(): Boolean = this.result.isSuccess()

    /**
     * Get a string representation of the match result.
     */
    fun reportString(): String = this.result.reportString()

    /**
     * After the match is done, rebases the message keys to their original spec values.
     */
    public fun applyScenario(pattern: MessagePattern): MessageResult {
        // Only the message is rebased; result and protocol are kept, and a null message stays
        // null.
        return this.copy(message = message?.applyMessageType(pattern))
    }

    companion object {
        /**
         * Create a MessageResult from components.
         */
        fun create(
            message: MessageValue?,
            result: Result,
            protocol: AsyncProtocol,
            pattern: MessagePattern? = null
        ): MessageResult {
            // With no pattern the message is kept as given. With a pattern this gives the same
            // message as constructing and then calling applyScenario.
            return MessageResult(message = if (pattern == null) message else message?.applyMessageType(pattern), result = result, protocol = protocol)
        }
    }
}
