/*
 * Sealed set of three actions for a key, where two carry no data and one carries a Jackson
 * JsonNode.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import com.fasterxml.jackson.databind.JsonNode

sealed interface KeyAction {
    data object Remove : KeyAction {
        override fun toString(): String = "Remove"
    }

    data object Ignore : KeyAction {
        override fun toString(): String = "Ignore"
    }

    /**
     * This is the only variant with a payload, so equality compares the wrapped JsonNode.
     */
    data class Set(val value: JsonNode) : KeyAction
}
