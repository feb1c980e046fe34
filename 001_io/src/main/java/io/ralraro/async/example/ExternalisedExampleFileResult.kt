/*
 * Records one example file with its example, which may be null, its name, its operations and any
 * parse issues, none by default.
 */
package io.ralraro.async.example

import java.io.File

data class ExternalisedExampleFileResult(
    val file: File,
    val example: ExternalisedExample?,
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val parseIssues: List<ExternalisedExampleParseIssue> = emptyList(),
)
