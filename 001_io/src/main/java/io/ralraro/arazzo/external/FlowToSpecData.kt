/*
 * Bundles a possible spec file, specification text, an input value and nullable settings into one
 * immutable record.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.core.value.Value
import java.io.File

data class FlowToSpecData(
    val possibleSpecFile: File,
    val specification: String,
    val inputJson: Value,
    val settings: ArazzoSettings?
)
