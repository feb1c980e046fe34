/*
 * Bundles one executed scenario's duration and result with values derived from its broker config.
 * These are the spec file, the file's name and the protocol of the server binding resolved for the
 * scenario's operation. Building through Factory.create rebases the result's messages first.
 */
package io.ralraro.async.internal.metadata

import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.bindings.ServerBindingResolver
import java.io.File

data class TestExecutionMetadata(
    val duration: ElapsedDuration,
    val asyncResult: AsyncResult,
    val scenario: TopicExecutor,
) {
    /**
     * These values are computed once at construction and sit outside the data-class equality,
     * which uses only the three constructor values. Any exception from resolveBindingForChannel
     * propagates out of construction.
     */
    val specFile: File = scenario.brokerConfig.specFile
    val fileName: String = specFile.name
    val protocol: String = ServerBindingResolver.resolveBindingForChannel(scenario.brokerConfig, scenario.scenario.operation, scenario.config, scenario.mode).protocol

    fun isAsyncResultFailure(): Boolean = !asyncResult.isSuccess()

    companion object Factory {
        // Calling the primary constructor directly skips rebaseMessages and stores the result as
        // given.
        fun create(scenario: TopicExecutor, asyncResult: AsyncResult, duration: ElapsedDuration): TestExecutionMetadata =
            TestExecutionMetadata(duration, asyncResult.rebaseMessages(), scenario)
    }
}
