package io.ralraro.arazzo.external

import io.ralraro.core.value.Value
import java.io.File

/**
 * Data class, so equals and hashCode compare all three fields, including inputJson.
 */
data class FlowToSpecData(
    val possibleSpecFile: File,
    val specification: String,
    val inputJson: Value
)
