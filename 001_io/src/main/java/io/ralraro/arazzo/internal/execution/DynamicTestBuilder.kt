/*
 * Turns workflows and the scenarios in a JSON inputs file into one stream of JUnit dynamic tests.
 * The constructor checks that the file is a JSON file. streamTests resolves each workflow's steps,
 * asks the input contexts for scenarios matching the workflow IDs, and runs one WorkflowExecutor
 * per context. The tests each executor generates are flattened into a single stream. Step and
 * workflow callbacks are wrapped so that each one also receives the scenario's context.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class DynamicTestBuilder(val steps: List<ArazzoWorkflow>, inputsFile: File, private val config: ArazzoSettings = ArazzoSettings()) {
    private val inputs: InputContexts = InputContexts(inputsFile)

    init {
        // A directory, a missing path or a non-.json extension fails here with
        // IllegalArgumentException.
        require(inputsFile.isFile) { "Inputs file must be a file" }
        require(inputsFile.extension == "json") { "Inputs file must be a json file" }
    }

    @Suppress("UNUSED")
    @TestFactory
    fun streamTests(
        callback: (InputContext, ExecutionResult, String) -> Unit
    ): Stream<DynamicTest> = streamTests(callback, ::noopScenarioCallback)

    fun streamTests(
        stepCallback: (InputContext, ExecutionResult, String) -> Unit,
        workflowCallback: (InputContext, ArazzoWorkflow, Map<String, Any?>) -> Unit
    ): Stream<DynamicTest> {
        // Steps are resolved once and shared by every context's executor; the IDs come from the
        // unresolved list in the same order.
        val resolvedSteps = steps.map { step -> step.withResolvedSteps() }
        val workflowIds = steps.map { it.workflowId }

        // Sequence flatMap builds executors lazily, only as the JUnit stream is consumed.
        val scenarioStream = inputs.contextsForWorkflows(workflowIds)
            .flatMap { context ->
                WorkflowExecutor(resolvedSteps, specification = context, evaluator = config) { workflow, values ->
                    invokeScenarioCallback(workflowCallback, context, workflow, values)
                }.generateTests { step, value ->
                    invokeStepCallback(stepCallback, context, step, value)
                }
            }

        return scenarioStream.asStream()
    }

    private fun noopScenarioCallback(
        @Suppress("UNUSED_PARAMETER") context: InputContext,
        @Suppress("UNUSED_PARAMETER") workflow: ArazzoWorkflow,
        @Suppress("UNUSED_PARAMETER") values: Map<String, Any?>
    ) {
        return
    }

    private fun invokeScenarioCallback(
        callback: (InputContext, ArazzoWorkflow, Map<String, Any?>) -> Unit,
        context: InputContext,
        workflow: ArazzoWorkflow,
        values: Map<String, Any?>
    ) {
        callback.invoke(context, workflow, values)
    }

    private fun invokeStepCallback(
        callback: (InputContext, ExecutionResult, String) -> Unit,
        context: InputContext,
        step: ExecutionResult,
        value: String
    ) {
        callback.invoke(context, step, value)
    }
}
