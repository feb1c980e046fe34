/*
 * Turns every input context from a JSON inputs file into JUnit dynamic tests. WorkflowInputs loads
 * the file, and each merged context seeds a fresh ExecutionContext. A WorkflowRunner over the
 * given workflows then produces the tests, and each test reports its context, result and name
 * through the caller's runTest callback.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class ContextTestFactory(
    val workflows: List<ArazzoWorkflow>,
    inputsFile: File,
) {
    private val inputs =
        WorkflowInputs(inputsFile).also {
            // Both checks run only after WorkflowInputs has already read the file.
            require(inputsFile.isFile) { "Inputs file must be a file" }
            require(inputsFile.extension == "json") { "Inputs file must be a json file" }
        }

    @TestFactory
    fun dynamicTests(runTest: (InputContext, ExecutionResult, String) -> Unit): Stream<DynamicTest> =
        inputs
            .allContexts()
            .flatMap { context ->
                val executionContext = ExecutionContext.Factory.ofInputs(context.value)
                WorkflowRunner(workflows, executionContext = executionContext, inputContext = context).generateTests { result, name ->
                    runTest(context, result, name)
                }
            }
            .asStream()
}
