/*
 * Holds one example file with its parsed name, operations, example, parse issues and the sources
 * that referenced it, as produced by the builder's build.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleOperation
import io.ralraro.async.example.ExternalisedExampleParseIssue
import java.io.File

internal data class ExampleWithSources(
    val file: File,
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val example: ExternalisedExample?,
    val parseIssues: List<ExternalisedExampleParseIssue>,
    val sources: List<String>,
)
