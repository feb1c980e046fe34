package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.test.ResultAssert.Companion.assertThat
import org.junit.jupiter.api.DynamicTest
import org.opentest4j.TestAbortedException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors

internal class WorkflowExecutor(
    private val workflows: List<ArazzoWorkflow>,
    private val sleeper: Sleeper = io.ralraro.arazzo.internal.execution.sleeper,
    private val specification: InputContext,
    private val evaluator: ArazzoSettings = ArazzoSettings(),
    private val workflowListener: (ArazzoWorkflow, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The starting context folds each entry of workflowInputs into an empty WorkflowContext, keyed
    // by the entry's workflow id; with no entries the executor starts from an empty context.
    private var variables: WorkflowContext = specification.workflowInputs.entries
        .fold(WorkflowContext()) { context, entry -> context.withInputs(entry.key, entry.value) }
    // Lookup table for Goto and Retry targets that name a workflow; if two workflows share an id,
    // associateBy keeps the later one.
    private val workflowsById: Map<String, ArazzoWorkflow> = workflows.associateBy { it.workflowId }

    // Steps still to run; the head is the next one handed out as a test, and Goto or Retry can
    // replace the whole queue.
    private val pendingNodes = ConcurrentLinkedDeque<ExecutionNode>()
    // Steps that will not run, each reported as a skipped test ahead of any further pending step.
    private val readyNodes = ConcurrentLinkedDeque<ExecutionNode>()
    // Extra tests already built, such as criterion checks or join failures, handed out before
    // everything else.
    private val pendingTests = ConcurrentLinkedDeque<DynamicTest>()
    // A cached pool grows as needed, so a blocking join never waits for a forked step to free a
    // thread.
    private val executor = Executors.newCachedThreadPool()

    // retryCount only changes the display name; isPartOfRetry marks a node queued as a retry's
    // target, and joinExecuted marks a node whose dependsOn wait is already done.
    private data class ExecutionNode(
        val workflow: ArazzoWorkflow,
        val step: ArazzoStep,
        val retryCount: Int = 0,
        val isPartOfRetry: Boolean = false,
        val joinExecuted: Boolean = false
    ) {
        // Both stores are the same context, so the outcome reports a failure without changing any
        // stored values.
        fun toFailedOutcome(message: String, context: WorkflowContext, isRetryable: Boolean = true): ExecutionResult =
            ExecutionResult(
                workflow, step,
                result = Result.Failure(message, isRetryable = isRetryable),
                stepStore = context,
                updatedStore = context
            )

        fun toErrorOutcome(message: String, context: WorkflowContext): ExecutionResult =
            ExecutionResult(
                workflow, step,
                result = Result.Failure(message),
                stepStore = context,
                updatedStore = context
            )
    }

    // Keyed by the forked step's output reference; a second fork of the same step replaces the
    // earlier entry.
    private val asyncFutures = ConcurrentHashMap<String, CompletableFuture<*>>()

    // The sequence is lazy: each test is built only when the runner asks for the next one, so
    // queue changes made while a test runs decide what comes after it.
    fun generateTests(
        callback: (ExecutionResult, testName: String) -> Unit
    ): Sequence<DynamicTest> {
        // first() throws NoSuchElementException when there are no workflows.
        val initialWorkflow = workflows.first()
        val initialStep = initialWorkflow.steps.firstOrNull() ?: throw initialWorkflow.noStepsError()
        pendingNodes.add(ExecutionNode(initialWorkflow, initialStep))
        // The sequence ends the first time nextTest returns null, that is, when all three queues
        // are empty.
        return generateSequence { nextTest(callback) }
    }


    // Queued criterion tests come first, then skipped steps, then the next pending step.
    private fun nextTest(callback: (ExecutionResult, testName: String) -> Unit): DynamicTest? {
        pendingTests.pollFirst()?.let { return it }
        readyNodes.pollFirst()?.let { return it.toDynamicTest(callback) }
        // The queues are changed under the lock, also by forked steps on executor threads.
        val next = synchronized(this) { pendingNodes.pollFirst() } ?: return null
        val name = next.displayName()
        // Before a step with dependsOn runs, a copy marked joinExecuted goes back to the head of
        // the queue and the wait happens now, while the sequence is being built. The recursive
        // call then hands out that copy's test. If the join fails, the copy is taken out again and
        // the recursive call hands out a failing test in its place.
        if (next.step.dependsOn != null && !next.joinExecuted) {
            pendingNodes.addFirst(next.copy(joinExecuted = true))
            awaitDependencies(next.step.dependsOn.orEmpty(), next, callback, name)
            return nextTest(callback)
        }
        // The step runs only when the runner executes this test, not while the sequence is being
        // built.
        return DynamicTest.dynamicTest(name) { next.runOrFork(callback, name) }
    }

    private fun ExecutionNode.runOrFork(
        callback: (ExecutionResult, testName: String) -> Unit,
        name: String
    ) {
        // A lenient step runs on the executor and its test is aborted at once; the real outcome
        // arrives later through the callback.
        if (step.isLenient) {
            logger.boundary()
            logger.log("Forking ${step.stepId}...")
            runStepAsync(this, callback, name)
            // The abort has to come after runStepAsync, because that call already queues the next
            // step before the runner moves on.
            throw TestAbortedException("Forked $name, Please check HTML Report for accurate results")
        }
        runStep(this, callback, name)
    }

    private fun awaitDependencies(dependencies: List<String>, node: ExecutionNode, callback: (ExecutionResult, String) -> Unit, name: String) {
        logger.boundary()
        // An empty dependsOn list returns without waiting, so the joinExecuted copy simply runs
        // next.
        if (dependencies.isEmpty()) {
            logger.debug("dependsOn for step ${node.step.stepId} is empty, continuing with test execution")
            return
        }
        logger.log("Awaiting ${dependencies.joinToString(" AND ")} tests by ${node.step.stepId}...")
        // The join runs on a pool thread, but get() blocks the caller until every named fork has
        // finished.
        val joinResult = CompletableFuture.supplyAsync({ awaitAsyncTests(dependencies) }, executor).get()
        if (!joinResult.success) {
            callback(
                node.toErrorOutcome("Async tests join failed: ${joinResult.error}", variables),
                name
            )
            // This removes the exact copy added before the wait, because data-class equality
            // matches on all fields.
            pendingNodes.remove(node.copy(joinExecuted = true))
            // The rest of the workflow is reported as skipped, and its outputs are stored.
            node.skipRemainingSteps()
            // The failure is a test of its own: thrown here, while the next test is being
            // generated, it would end the whole test stream.
            pendingTests.addFirst(DynamicTest.dynamicTest(name) { throw AssertionError("Async tests join failed: ${joinResult.error}") })
            return
        }
        logger.log("Async tests completed, continuing with test execution")
    }

    // A test is queued only when the workflow has an assertion, the step is its stepId, the named
    // action exists if one is given, and an expectation is set; otherwise nothing is added.
    private fun queueCriterionTest(result: ExecutionResult, callback: (ExecutionResult, String) -> Unit) {
        val assertion = specification.assertionFor(result.workflow.workflowId) ?: return
        if (result.step.stepId != assertion.stepId) return
        val checked = if (assertion.actionId != null) {
            // With an actionId, the check looks at that action's flow instruction instead of the
            // step's own result.
            val target = result.actionResults.find { it.action.name == assertion.actionId } ?: return
            assertion.expectation?.check(target.instruction, assertion.failureMessage) ?: return
        } else {
            assertion.expectation?.check(result.result, assertion.failureMessage) ?: return
        }
        val name = assertion.describeForScenario(specification.contextName)
        // Appended to pendingTests, it is handed out before the next pending step runs.
        pendingTests.add(DynamicTest.dynamicTest(name) {
            callback(result.copy(result = checked, isForInputAssert = true), name)
            assertThat(checked).isSuccess()
        })
    }

    private fun ExecutionNode.toDynamicTest(callback: (ExecutionResult, testName: String) -> Unit): DynamicTest {
        return DynamicTest.dynamicTest(displayName()) {
            val message = "Step ${step.stepId} has been skipped"
            callback(toFailedOutcome(message, variables), displayName())
            // Skipped steps show as aborted, not failed.
            throw TestAbortedException(message)
        }
    }

    private fun ExecutionNode.displayName(): String =
        describeStep(workflow.workflowId, step.stepId, specification.contextName, retryCount)

    // The order matters: the outcome must be handled before the final assertion, because a failing
    // assertion throws and would otherwise leave the End or Goto flow unqueued.
    private fun runStep(node: ExecutionNode, callback: (ExecutionResult, testName: String) -> Unit, name: String) {
        try {
            LicenseResolver.utilize(
                LicensedProduct.ENTERPRISE,
                RalraroFeature.TEST,
                listOf(node.step.protocol),
                emptySet<String>() + LicenseUsage.tags
            )
        } catch (e: LicenseRateLimitExceededException) {
            // When the license limit is hit, the step is reported as a non-retryable failure. The
            // flow still moves on as if the step had passed, and only then does this test fail.
            consoleLog(e)
            callback(node.toFailedOutcome("License limit exceeded", variables, isRetryable = false), name)
            handleOutcome(node, FlowControl.Continue)
            throw AssertionError("License limit exceeded")
        }
        val result = executeStep(node)
        callback(result, name)
        queueCriterionTest(result, callback)
        // Retry aborts the test instead of failing it, because another attempt of the step is
        // already queued.
        val flowAction = result.classifyOutcome()
        handleOutcome(node, flowAction)
        if (flowAction is FlowControl.Retry) throw TestAbortedException("Step ${node.step.stepId} will be retried")
        assertThat(result.result).isSuccess()
    }

    private fun runStepAsync(node: ExecutionNode, callback: (ExecutionResult, testName: String) -> Unit, name: String): CompletableFuture<Unit> {
        val future = CompletableFuture.supplyAsync({ node.runStepBody(callback, this, name) }, executor)
        // The output reference is the name that a later dependsOn uses to wait for this fork.
        val key = node.step.outputReference(node.workflow.workflowId)
        asyncFutures[key] = future
        // Forks that finish successfully drop out of the map, so any later join only covers forks
        // still running or failed under their output reference.
        future.whenComplete { _, error -> if (error == null) asyncFutures.remove(key, future) }
        // The flow moves on right away, so the main sequence keeps going while the fork runs.
        node.completeWorkflow()
        return future
    }

    // With no names, the filter decides which entries of asyncFutures are joined; completeWorkflow
    // relies on this before moving to another workflow.
    private fun awaitAsyncTests(futureNames: List<String>? = null): JoinResult {
        val futuresToJoin = filterPendingFutures(futureNames, asyncFutures)
        return runCatching {
            // allOf completes only after every future has completed, and join throws if any of
            // them failed. For example, one failed fork among three gives JoinResult(false) with
            // that failure's message.
            CompletableFuture.allOf(*futuresToJoin.toTypedArray()).join()
            JoinResult(true)
        }.getOrElse { exception ->
            val message = exception.message ?: exceptionCauseMessage(exception)
            JoinResult(false, message)
        }
    }

    // Forked steps that succeed do not advance the flow; the fork already did.
    private fun ExecutionNode.runStepBody(callback: (ExecutionResult, testName: String) -> Unit, owner: WorkflowExecutor, name: String) {
        try {
            LicenseResolver.utilize(
                LicensedProduct.ENTERPRISE,
                RalraroFeature.TEST,
                listOf(step.protocol),
                emptySet<String>() + LicenseUsage.tags
            )
        } catch (e: LicenseRateLimitExceededException) {
            consoleLog(e)
            callback(toFailedOutcome("License limit exceeded", owner.variables, isRetryable = false), name)
            owner.handleOutcome(this, FlowControl.Continue)
            throw AssertionError("License limit exceeded")
        }
        val result = owner.executeStep(this)
        callback(result, name)
        owner.queueCriterionTest(result, callback)
        val flowAction = result.classifyOutcome()
        // Continue only asserts here. Any other flow (End, Goto or Retry) still changes the shared
        // queues, even though the fork runs on an executor thread.
        when (flowAction) {
            is FlowControl.Continue -> {
                assertThat(result.result).isSuccess()
                return
            }
            else -> {
                owner.handleOutcome(this, flowAction)
                if (flowAction is FlowControl.Retry) throw TestAbortedException("Step ${step.stepId} will be retried")
                assertThat(result.result).isSuccess()
            }
        }
    }

    // The step reads a snapshot of the variables taken under the lock, so execution itself runs
    // without holding the lock.
    private fun executeStep(node: ExecutionNode): ExecutionResult {
        consoleDebug("Executing step ${node.step.stepId}, workflow ${node.workflow.workflowId}")

        val startingContext = synchronized(this) { variables }.withInputs(node.workflow.workflowId, specification.inputsFor(node.workflow.workflowId))
        // Inputs are checked before the step executes, so invalid inputs throw before any action
        // runs.
        node.workflow.validateInputs(startingContext)

        val stepResult = node.step.execute(node.workflow, startingContext, evaluator)
        // Each step sees what the steps before it stored, plus the inputs given for its workflow.
        // A forked step runs beside the main sequence, so its store is merged into the current
        // variables under the lock, keeping what other steps stored meanwhile.
        synchronized(this) {
            variables = variables.withInputs(node.workflow.workflowId, specification.inputsFor(node.workflow.workflowId)).merge(stepResult.updatedStore)
        }
        return stepResult
    }

    // Each FlowControl case maps to one queue change: End skips the rest, Continue advances, Goto
    // jumps, and Retry requeues.
    private fun handleOutcome(node: ExecutionNode, flow: FlowControl) {
        when (flow) {
            is FlowControl.End -> node.skipRemainingSteps()
            is FlowControl.Continue -> node.completeWorkflow()
            is FlowControl.Goto -> node.handleFlowAction(flow.target)
            is FlowControl.Retry -> node.handleRetry(flow)
        }
    }

    private fun ExecutionNode.completeWorkflow() {
        synchronized(this@WorkflowExecutor) {
            // After a retry's target step finishes, the retried step is already at the head of the
            // queue for this workflow, so no next step is added in front of it.
            if (pendingNodes.isNotEmpty() && isPartOfRetry && pendingNodes.first().workflow == workflow) return
            // The next step in the same workflow goes to the head, so it runs before anything
            // queued earlier.
            workflow.steps.nextItem(step)?.let { nextStep ->
                pendingNodes.addFirst(ExecutionNode(workflow, nextStep))
                return
            }
        }

        // Before leaving a workflow, forked steps are joined; if one of them failed, the current
        // test fails.
        val joinResult = awaitAsyncTests()
        if (!joinResult.success)
            throw AssertionError("Async tests join failed at end of workflow ${workflow.workflowId}: ${joinResult.error}")

        // The current workflow's outputs are stored before the next workflow's first step is
        // queued, so that step can read them.
        workflows.nextItem(workflow)?.let { nextWorkflow ->
            finishWorkflow(workflow)
            val firstStep = nextWorkflow.steps.firstOrNull() ?: throw nextWorkflow.noStepsError()
            pendingNodes.addFirst(ExecutionNode(nextWorkflow, firstStep))
            return
        }
        finishWorkflow(workflow)
    }


    private fun ExecutionNode.skipRemainingSteps() {
        synchronized(this@WorkflowExecutor) {
            // Every step after this one, to the end of the workflow, is reported as skipped; the
            // next workflow is not queued here.
            var current = workflow.steps.nextItem(step)
            while (current != null) {
                readyNodes.add(ExecutionNode(workflow, current))
                current = workflow.steps.nextItem(current)
            }
            // Retry target nodes still queued for this workflow are dropped, so they will not run
            // after the End.
            pendingNodes.removeIf { it.workflow == workflow && it.isPartOfRetry }
        }
        finishWorkflow(workflow)
    }

    // Steps that the jump passes over are reported as skipped. A backward jump skips nothing,
    // because forEachBetween needs start before target.
    private fun ExecutionNode.handleFlowAction(target: WorkflowLookupError) {
        when (target) {
            is WorkflowLookupError.Step -> workflow.steps.forEachBetween(step, { it.stepId == target.stepId },
                { nextStep -> readyNodes.add(ExecutionNode(workflow, nextStep)) }
            )

            is WorkflowLookupError.Workflow -> workflows.forEachBetween(workflow, { it.workflowId == target.workflowId },
                { nextWorkflow -> nextWorkflow.steps.forEach { readyNodes.add(ExecutionNode(nextWorkflow, it)) } }
            )
        }
        // Clearing and refilling pendingNodes makes the target the only pending step.
        enqueueFlow(target, workflow)
    }

    private fun ExecutionNode.handleRetry(retry: FlowControl.Retry) {
        // When the limit is 0, nothing is requeued. The workflow's outputs are computed from the
        // current variables and passed to the listener, but they are not saved back into
        // variables.
        if (retry.retryLimit == 0) {
            consoleLog("Retry limit exceeded for ${workflow.workflowId} - ${step.stepId}")
            val updatedVariables = workflow.storeOutputs(variables)
            workflowListener(workflow, updatedVariables.getWorkflowOutputs(workflow.workflowId))
            return
        }
        synchronized(this@WorkflowExecutor) {
            // The retry target replaces the queue first, and the retried step is added behind it;
            // so for a retry with a target, the target runs before the retried step.
            retry.target?.let { enqueueFlow(it, workflow, partOfRetry = true) }
            val updatedStep = step.withReference(retry.action)
            pendingNodes.addLast(ExecutionNode(workflow, updatedStep, retryCount + 1))
        }
        // The sleep happens outside the lock, so forked steps can keep changing the queues while
        // this thread waits.
        if (retry.retryLimit > 0) {
            consoleLog("Waiting ${retry.retryAfter}ms before retrying step ${step.stepId}")
            sleeper.sleep(retry.retryAfter)
        }
    }

    // A step target is looked up only within the given workflow, and a workflow target always
    // starts at its first step; an unknown id throws a ContractException.
    private fun enqueueFlow(target: WorkflowLookupError, workflow: ArazzoWorkflow, partOfRetry: Boolean = false) {
        val node = when (target) {
            is WorkflowLookupError.Step -> {
                val step = workflow.steps.firstOrNull { it.stepId == target.stepId }
                    ?: throw target.toContractException()
                ExecutionNode(workflow, step, isPartOfRetry = partOfRetry)
            }

            is WorkflowLookupError.Workflow -> {
                val nextWorkflow = workflowsById[target.workflowId]
                    ?: throw target.toContractException()
                val firstStep = nextWorkflow.steps.firstOrNull()
                    ?: throw nextWorkflow.noStepsError()
                ExecutionNode(nextWorkflow, firstStep, isPartOfRetry = partOfRetry)
            }
        }

        synchronized(this) {
            pendingNodes.clear()
            pendingNodes.add(node)
        }
    }

    // Outputs are merged under the lock before the listener is called, so the listener sees the
    // stored values.
    private fun finishWorkflow(workflow: ArazzoWorkflow) {
        synchronized(this) { variables = variables.merge(workflow.storeOutputs(variables)) }
        workflowListener(workflow, variables.getWorkflowOutputs(workflow.workflowId))
    }

    // The first action result that has an instruction wins over the step's status. Otherwise
    // success means Continue and failure means End; for example, a failed step whose action asks
    // for Retry is retried.
    private fun ExecutionResult.classifyOutcome(): FlowControl {
        val statusFlow = when (result) {
            is Result.Success -> FlowControl.Continue
            is Result.Failure -> FlowControl.End
        }

        val actionFlow = actionResults.find { it.instruction != null }?.instruction
        return actionFlow ?: statusFlow
    }

    private fun ArazzoWorkflow.noStepsError(): ContractException {
        return ContractException(
            breadCrumb = this.workflowId,
            errorMessage = "Workflow ${this.workflowId} has no steps"
        )
    }

    // Calls block only for items strictly between start and the first match. For [a, b, c, d],
    // with start a and target d, it calls block for b and c; if the target is at or before start,
    // it does nothing.
    private fun <T> List<T>.forEachBetween(start: T, predicate: (T) -> Boolean, block: (T) -> Unit) {
        val startIndex = indexOf(start)
        val endIndex = indexOfFirst(predicate)
        if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
            subList(startIndex + 1, endIndex).forEach(block)
        }
    }

    private fun <T> List<T>.nextItem(item: T): T? {
        val index = indexOf(item)
        // The range excludes the last index, so the last item, a missing item and an empty list
        // all give null; for example, in [a, b, c], nextItem(b) is c and nextItem(c) is null.
        return if (index in 0..<size - 1) this[index + 1] else null
    }
}
