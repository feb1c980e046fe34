/*
 * Models a join setting as either a boolean or an explicit list of step names, read and written by
 * the custom Jackson serializer and deserializer named in the annotations.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonSerialize(using = JoinOptionSerializer::class)
@JsonDeserialize(using = JoinOptionDeserializer::class)
internal sealed interface JoinOption {
    data class Bool(val value: Boolean) : JoinOption
    data class Steps(val steps: List<String>) : JoinOption

    /**
     * Bool(false) and an empty step list count as empty, while Bool(true) does not.
     */
    val isEmpty: Boolean
        get() = when (this) {
            is Bool -> !value
            is Steps -> steps.isEmpty()
        }

    val stepsToAwait: List<String>
        get() = when (this) {
            is Bool -> emptyList()
            is Steps -> steps
        }

    val displayString: String
        get() = when (this) {
            is Bool -> "All"
            is Steps -> steps.joinToString(", ")
        }
}
