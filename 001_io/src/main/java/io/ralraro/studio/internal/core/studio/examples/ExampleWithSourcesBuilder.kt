/*
 * Accumulates results for one example file across several sources, then turns them into an
 * immutable ExampleWithSources. Call mergeResult once per result before build; sources keep
 * first-seen order and drop duplicates.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleFileResult
import io.ralraro.async.example.ExternalisedExampleOperation
import io.ralraro.async.example.ExternalisedExampleParseIssue
import java.io.File

internal data class ExampleWithSourcesBuilder(
    val file: File,
    var name: String,
    var operations: List<ExternalisedExampleOperation>,
    var example: ExternalisedExample?,
    var parseIssues: List<ExternalisedExampleParseIssue>,
    val sources: LinkedHashSet<String>,
) {
    // Every source is recorded; the details come from the first result that carries an example.
    fun mergeResult(result: ExternalisedExampleFileResult, source: String) {
        sources.add(source)
        // A result with a null example leaves name, operations and parse issues at whatever values
        // the builder was created with.
        if (example != null || result.example == null) return

        name = result.name
        operations = result.operations
        example = result.example
        parseIssues = result.parseIssues
    }

    fun build(): ExampleWithSources {
        // toList copies the set in insertion order, so a source merged twice appears once.
        return ExampleWithSources(file, name, operations, example, parseIssues, sources.toList())
    }
}
