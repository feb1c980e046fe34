/*
 * Holds a spec file together with its resolver, its parsed spec and an optional list of operation
 * exchanges. withExamples builds a new list through ExternalisedExample's companion from the
 * current exchanges, the spec's execution mode and the given examples, and returns that list in a
 * copy.
 */
package io.ralraro.async.internal.bindings

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.Resolver
import java.io.File

data class AsyncFeatureMetadata(
    val specFile: File,
    val resolver: Resolver,
    val spec: AsyncSpec,
    private val operationExchanges: List<OperationExchange>? = null
) {
    /**
     * A null list reads as empty here, so callers never receive null.
     */
    val operationExchangesOrEmpty: List<OperationExchange>
        get() = operationExchanges ?: emptyList()

    val operations: List<OperationExchange> get() = operationExchangesOrEmpty
    val resolverInstance: Resolver get() = resolver
    val specRef: AsyncSpec get() = spec

    fun withExamples(examples: List<ExternalisedExample>): AsyncFeatureMetadata {
        return this.copy(
            operationExchanges = ExternalisedExample.Companion.externalExamplesBasedOperationExchanges(
                resolver = resolver,
                specFile = specFile,
                executionMode = spec.executionMode,
                operationExchanges = operationExchangesOrEmpty,
                examples = examples
            )
        )
    }
}
