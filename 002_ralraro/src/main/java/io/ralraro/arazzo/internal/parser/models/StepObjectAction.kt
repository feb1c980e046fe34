/*
 * Names the two directions a step can take; Jackson writes each one as its lowercase value and
 * reads it back through fromValue.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

@Suppress("unused")
enum class StepObjectAction(val value: String) {
    Send("send"),

    Receive("receive");

    @JsonValue
    override fun toString(): String = value

    fun reverse(): StepObjectAction = when (this) {
        Send -> Receive
        Receive -> Send
    }

    companion object {
        /**
         * Matching ignores case, so "SEND" gives Send, and any other text throws
         * IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): StepObjectAction = when (value.lowercase()) {
            "send" -> Send
            "receive" -> Receive
            else -> throw IllegalArgumentException("Step Action type not supported: $value")
        }
    }
}
