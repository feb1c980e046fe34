/*
 * Names the direction of an asynchronous step and is serialized as its lowercase text through the
 * @JsonValue toString.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class StepObjectAction(val value: String) {
    Send("send"), Receive("receive");

    @JsonValue
    override fun toString(): String {
        return value
    }

    /**
     * Gives the opposite direction: Send for Receive and Receive for Send.
     */
    fun reverse(): StepObjectAction {
        return when(this) {
            Send -> Receive
            Receive -> Send
        }
    }

    companion object {
        /**
         * Jackson reads values case-insensitively, so SEND maps to Send, and any other text throws
         * IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): StepObjectAction =
            when (value.lowercase()) {
                "send" -> Send
                "receive" -> Receive
                else -> throw IllegalArgumentException("Step Action type not supported: $value")
            }
    }
}
