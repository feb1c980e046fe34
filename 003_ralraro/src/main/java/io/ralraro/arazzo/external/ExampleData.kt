package io.ralraro.arazzo.external

import io.ralraro.core.value.Value
import java.io.File

/**
 * Sealed, so a when over ExampleData covers both variants exhaustively without an else branch.
 */
sealed interface ExampleData {
    data class HttpExampleData(
        val specFile: File,
        val example: Value,
        val connection: String,
        val name: String
    ) : ExampleData

    data class AsyncExampleData(
        val specFile: File,
        val example: Value,
        val connection: String,
        val name: String
    ) : ExampleData
}
