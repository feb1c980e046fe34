/*
 * Serializable enum of the two modes, COPY and MOVE, that ExampleConversion carries.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ExampleConversionMode {
    COPY,
    MOVE
}
