/*
 * Tags a setting as either explicitly set (Value) or a fallback (Default). Jackson writes it
 * through valueOrNull, so a Default serializes as null.
 */
package io.ralraro.arazzo.internal.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

sealed interface ConfigValue<T> {
    val value: T

    @JsonValue
    fun valueOrNull(): T? = when (this) {
        is Value -> value
        is Default -> null
    }

    data class Value<T>(override val value: T) : ConfigValue<T>
    data class Default<T>(override val value: T) : ConfigValue<T>

    companion object {
        /**
         * Deserialized input always becomes Value, never Default.
         */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun <T> of(value: T): ConfigValue<T> = Value(value)
    }
}
