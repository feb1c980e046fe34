/*
 * Serializable value pairing an example ID with its conversion mode, either COPY or MOVE.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExampleConversion(val exampleId: String, val mode: ExampleConversionMode)
