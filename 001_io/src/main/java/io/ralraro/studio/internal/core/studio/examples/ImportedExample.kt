package io.ralraro.studio.internal.core.studio.examples

/**
 * One example that converted: its id and what its conversion produced.
 */
data class ImportedExample<T>(
    val exampleId: String,
    val value: T,
)
