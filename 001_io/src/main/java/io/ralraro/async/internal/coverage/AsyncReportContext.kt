/*
 * Bundles everything one report build needs: the recorded results, the deduplicated specs, the
 * configuration and a test-type label. collectOperationSets turns the specs into the set of
 * spec-with-operations entries that the coverage builder matches results against.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.core.RalraroConfig

data class AsyncReportContext(
    val testResultRecords: List<AsyncTestResultRecord>,
    val specifications: List<AsyncSpec>,
    val ralraroConfig: RalraroConfig,
    val testType: String
) {
    /**
     * Loads each spec's operations with that spec's own feature resolver. It expands each
     * operation into the entries covered for testType and rewraps them as pairs. Equal pairs, and
     * equal spec entries, collapse in the sets.
     */
    internal fun collectOperationSets(): Set<AsyncSpecWithOperations> =
        specifications
            .map { spec ->
                spec to spec.loadOperations(spec.featureMetadata.resolver)
            }
            .map { (spec, operations) ->
                AsyncSpecWithOperations(
                    specification = spec,
                    operations = operations.flatMap { operation ->
                        operation
                            .coveredOperations(testType, spec, ralraroConfig)
                            .map { operationWithAction ->
                                AsyncAPIOperationWithAction(operationWithAction.operation, operationWithAction.action)
                            }
                    }.toSet()
                )
            }.toSet()
}
