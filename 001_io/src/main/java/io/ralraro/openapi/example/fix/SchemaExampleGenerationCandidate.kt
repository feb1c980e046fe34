/*
 * Schema to generate an example for, its group, and any existing file.
 */
package io.ralraro.openapi.example.fix

import java.io.File

data class SchemaExampleGenerationCandidate(
    val groupPatternName: String,
    val patternName: String?,
    val existingExampleFile: File?,
)
