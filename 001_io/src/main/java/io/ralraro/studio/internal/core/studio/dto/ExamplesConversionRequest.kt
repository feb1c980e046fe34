/*
 * Serializable request that pairs a spec file string with the list of example conversions to
 * perform.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExamplesConversionRequest(
    val specFile: String,
    val examples: List<ExampleConversion>
)
