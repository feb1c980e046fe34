/*
 * Turns a JSON inputs file into JUnit dynamic tests. Each merged context from WorkflowContexts
 * gets its own WorkflowRunner over all workflows, seeded with that context's values. The runners'
 * tests are concatenated lazily into one stream, and every step result goes to the callback along
 * with its context and step id.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.async.Workflow
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.io.File
import java.util.stream.Stream

class InputFileTests(
    val workflows: List<Workflow>,
    file: File
) {
    init {
        if (!file.isFile) throw IllegalArgumentException("Inputs file must be a file")
        if (file.extension != "json") throw IllegalArgumentException("Inputs file must be a json file")
    }

    /**
     * This property is declared after init, so the file is checked before it is read.
     */
    private val inputs = WorkflowContexts(file)

    @TestFactory
    fun createTests(onExecution: (InputContext, ExecutionResult, String) -> Unit): Stream<DynamicTest> {
        return inputs.workflowNames().flatMap {
            testsFor(it, onExecution)
        }.asStream()
    }

    private fun testsFor(context: InputContext, onExecution: (InputContext, ExecutionResult, String) -> Unit): Sequence<DynamicTest> {
        return WorkflowRunner(
            workflows = workflows,
            context = RunContext.fromInputs(context.rawValues()),
            inputContext = context
        ).executeWorkflowSequence { result, stepId ->
            onExecution(context, result, stepId)
        }
    }
}
