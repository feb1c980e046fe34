/*
 * Runs a list of workflows as JUnit dynamic tests, building one test per step only when the lazy
 * sequence asks for the next one. Steps move through three queues: dynamicTests holds tests
 * already built, deferredNodes holds steps to report as skipped, and readyNodes holds steps to
 * run, polled in that order by nextTest. After each step, its result and action outcomes decide
 * whether the workflow advances, is abandoned, jumps or retries, and the queues change to match.
 * Optional steps are forked onto a thread pool and tracked in runningFutures, so dependsOn steps
 * and workflow ends can wait on them. Because forked steps also touch the queues and context,
 * those changes are made under a lock on this runner.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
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
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.sequences.Sequence
import kotlin.sequences.generateSequence

/**
 * context is replaced by merged copies after each step. clock is used only for the wait before a
 * retry.
 */
class WorkflowRunner(
    private val workflows: List<ArazzoWorkflow>,
    private val clock: Sleeper = SleeperProvider.sleeper,
    private var context: ExecutionContext = ExecutionContext.ofInputs(emptyMap()),
    private val config: InputContext
) {
    /**
     * Used only to resolve jump and retry targets that name a workflow. associateBy keeps the last
     * workflow when ids repeat.
     */
    private val workflowsById = workflows.associateBy { it.workflowId }
    /**
     * Steps waiting to run. A new next step is added at the front, so it runs before anything
     * queued earlier.
     */
    private val readyNodes = ConcurrentLinkedDeque<ExecutionNode>()
    /**
     * Steps that only become skipped tests. These come from abandoned workflows and from steps
     * jumped over.
     */
    private val deferredNodes = ConcurrentLinkedDeque<ExecutionNode>()
    /**
     * Tests built outside the node flow, such as join assertions and join failures. nextTest hands
     * these out before any node.
     */
    private val dynamicTests = ConcurrentLinkedDeque<DynamicTest>()

    // Async execution infrastructure
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Keyed by "$steps.<stepId>", the same form that dependsOn entries must use to match. A second
     * fork of the same step replaces the earlier entry.
     */
    private val runningFutures = ConcurrentHashMap<String, CompletableFuture<*>>()

    /**
     * Must be called before any test is drawn, since it seeds the only starting node. The sequence
     * ends the first time nextTest finds all three queues empty. An empty workflows list makes
     * first() throw.
     */
    fun generateTests(callback: (ExecutionResult, String) -> Unit): Sequence<DynamicTest> {
        val firstWorkflow = workflows.first()
        val firstNode = firstWorkflow.steps.firstOrNull()?.let { ExecutionNode(firstWorkflow, it) } ?: throw firstWorkflow.noStepsError()
        readyNodes.add(firstNode)
        return generateSequence { nextTest(callback) }
    }

    /**
     * The license check comes first. When the rate limit is hit, the step is reported as a
     * non-skipped failure and the workflow still advances. The test then fails without the step
     * ever running.
     */
    private fun executeStep(node: ExecutionNode, callback: (ExecutionResult, String) -> Unit, name: String) {
        try {
            LicenseResolver.utilize(
                LicensedProduct.ENTERPRISE,
                RalraroFeature.TEST,
                listOf(node.step.protocol),
                emptySet() + ArazzoContractTests.selectedTags
            )
        } catch (e: LicenseRateLimitExceededException) {
            consoleLog(e)
            callback(node.failedResultWithSkip("License limit exceeded", context, false), name)
            handleOutcome(node, FlowAction.Continue)
            throw AssertionError("License limit exceeded")
        }
        val result = runStep(node)
        callback(result, name)
        queueJoinAssertion(result, callback)

        val outcome = outcomeOf(result)
        handleOutcome(node, outcome)
        // An aborted test, not a failed one, marks an attempt that the retry queued in retryStep
        // will repeat.
        if (outcome is FlowAction.Retry) throw TestAbortedException("Step ${node.step.stepId} will be retried")
        // The outcome was already applied, so a failed step that ends its workflow has deferred
        // its remaining steps before this assertion fails the test.
        assertThat(result.result).isSuccess()
    }

    /**
     * This mirrors executeStep, but runs on the executor. The workflow is advanced on the calling
     * thread right after forking, without waiting for the step.
     */
    private fun executeStepAsync(
        node: ExecutionNode,
        callback: (ExecutionResult, String) -> Unit,
        name: String
    ): CompletableFuture<Unit> {
        val future = CompletableFuture.supplyAsync<Unit>({
            try {
                LicenseResolver.utilize(
                    LicensedProduct.ENTERPRISE,
                    RalraroFeature.TEST,
                    listOf(node.step.protocol),
                    emptySet() + ArazzoContractTests.selectedTags
                )
            } catch (e: LicenseRateLimitExceededException) {
                consoleLog(e)
                callback(node.failedResultWithSkip("License limit exceeded", context, false), name)
                handleOutcome(node, FlowAction.Continue)
                throw AssertionError("License limit exceeded")
            }
            val result = runStep(node)
            callback(result, name)
            queueJoinAssertion(result, callback)

            val outcome = outcomeOf(result)
            // The workflow was already advanced when the step was forked
            if (outcome is FlowAction.Continue) {
                assertThat(result.result).isSuccess()
                return@supplyAsync
            }
            handleOutcome(node, outcome)
            if (outcome is FlowAction.Retry) throw TestAbortedException("Step ${node.step.stepId} will be retried")
            assertThat(result.result).isSuccess()
        }, executor)
        val future2Outputs = "\$steps.${node.step.stepId}"
        // Any exception thrown inside the task completes the future exceptionally, so it stays in
        // the map, and any later join on it reports a failure.
        runningFutures[future2Outputs] = future
        // A future that finished successfully is removed, so later joins only wait on futures that
        // are still running or failed.
        future.whenComplete { _, error ->
            if (error == null) runningFutures.remove(future2Outputs, future)
        }
        // If the forked step is the last one of its workflow, this call reaches awaitAsyncTests
        // and blocks until the fork itself has finished.
        advanceWorkflow(node)
        return future
    }

    /**
     * The matching futures are copied into an array at call time, so forks added later are not
     * waited on. An empty set completes at once and counts as success. If any future failed, join
     * throws and the error text is returned instead.
     */
    private fun awaitAsyncTests(joinSteps: List<String>? = null): JoinResult {
        val futuresToAwait = if (joinSteps.isNullOrEmpty()) {
            runningFutures.values
        } else {
            // Dependencies that match no running or failed future are not waited on. A null or
            // empty list waits on every running or failed future.
            runningFutures.filter { it.key in joinSteps }.values
        }
        return try {
            CompletableFuture.allOf(*futuresToAwait.toTypedArray()).join()
            JoinResult(true)
        } catch (e: Throwable) {
            JoinResult(false, e.message ?: exceptionCauseMessage(e))
        }
    }

    /**
     * The queue order gives priority to built tests, then skipped steps, then runnable steps.
     * Returning null ends the test sequence.
     */
    private fun nextTest(callback: (ExecutionResult, String) -> Unit): DynamicTest? {
        val queuedTest = dynamicTests.pollFirst()
        if (queuedTest != null) return queuedTest

        val deferredNode = deferredNodes.pollFirst()
        if (deferredNode != null) return createTest(deferredNode, callback)

        // The queues are changed under the lock, also by forked steps on executor threads.
        val node = synchronized(this) { readyNodes.pollFirst() } ?: return null
        val name = displayName(node)

        // Handle dependsOn - wait for dependencies before executing this step
        node.step.dependsOn?.let { dependencies ->
            if (!node.joinExecuted) {
                // Re-queued at the front with joinExecuted set, so the recursive call below
                // returns this same node as a test instead of awaiting its dependencies a second
                // time. A failed join takes it out again and queues a failing test in its place.
                readyNodes.addFirst(node.copy(joinExecuted = true))
                awaitDependencies(dependencies, node, callback, name)
                return nextTest(callback)
            }
        }

        // The test body runs only when JUnit executes it, so queue changes made by the step are
        // seen by the next call.
        return DynamicTest.dynamicTest(name) { runTest(node, callback, name) }
    }

    /**
     * The wait runs on the executor but blocks the caller through get(), so the next test is not
     * produced until the dependencies settle.
     */
    private fun awaitDependencies(dependencies: List<String>, node: ExecutionNode, callback: (ExecutionResult, String) -> Unit, name: String) {
        logger.boundary()
        if (dependencies.isEmpty()) {
            logger.debug("dependsOn for step ${node.step.stepId} is empty, continuing with test execution")
            return
        }

        // For example, dependsOn ["$steps.a"], where the forked step a failed, keeps a's future in
        // the map, so this join fails.
        logger.log("Awaiting ${dependencies.joinToString(" AND ")} tests by ${node.step.stepId}...")
        val result = CompletableFuture.supplyAsync({
            awaitAsyncTests(dependencies)
        }, executor).get()

        if (!result.success) {
            // The step is not executed. It is reported as failed, and the rest of the workflow is
            // deferred as skipped. The failure is a test of its own: thrown here, while the next
            // test is being generated, it would end the whole test sequence.
            val failureResult = node.failedResult("Async tests join failed: ${result.error}", context)
            callback(failureResult, name)
            // Equality of the data class matches the copy added in nextTest, because the node
            // passed here still has joinExecuted false.
            readyNodes.remove(node.copy(joinExecuted = true))
            abandonWorkflow(node)
            dynamicTests.addFirst(DynamicTest.dynamicTest(name) { throw AssertionError("Async tests join failed: ${result.error}") })
            return
        }

        logger.log("Async tests completed, continuing with test execution")
    }

    /**
     * A test is added only when the config assertion names this workflow and step. With an action
     * name, it also needs a matching action result and a non-null evaluation. It may be called
     * from executor threads.
     */
    private fun queueJoinAssertion(
        result: ExecutionResult,
        callback: (ExecutionResult, String) -> Unit
    ) {
        val assertion = config.assertion ?: return
        if(result.workflow.workflowId != assertion.workflowId) return
        if(result.step.stepId != assertion.stepId) return

        val evaluationResult = when(assertion.actionName) {
            null -> assertion.outcome?.evaluate(result.result, assertion.message)
            else -> {
                val actionResult = result.actionResults.firstOrNull { it.action.name == assertion.actionName } ?: return
                assertion.outcome?.evaluate(actionResult.outcome, assertion.message)
            }
        } ?: return

        val name = assertion.at(config.contextName)

        val test = DynamicTest.dynamicTest(name) {
            callback(
                result.copy(
                    result = evaluationResult,
                    isAsserted = true
                ),
                name
            )
            assertThat(evaluationResult).isSuccess()
        }

        // It goes to the tail, behind tests already queued, but still ahead of every deferred or
        // ready node.
        dynamicTests.add(test)
    }

    /**
     * Deferred nodes never run. Each one becomes a test that reports a skip and aborts.
     */
    private fun createTest(node: ExecutionNode, callback: (ExecutionResult, String) -> Unit): DynamicTest {
        return DynamicTest.dynamicTest(displayName(node)) {
            skipStep(node, callback)
        }
    }

    /**
     * For example, retryCount 2 gives "ctx - wf1 - login [Retry 2]", while retryCount 0 gives no
     * suffix.
     */
    private fun displayName(node: ExecutionNode): String {
        val baseName = "${config.contextName} - ${node.workflow.workflowId} - ${node.step.stepId}"
        return when {
            node.retryCount > 0 -> "$baseName [Retry ${node.retryCount}]"
            else -> baseName
        }
    }

    private fun runStep(node: ExecutionNode): ExecutionResult {
        consoleDebug("Executing step ${node.step.stepId}, workflow ${node.workflow.workflowId}")
        // Inputs are checked against the same snapshot that the step executes with.
        val currentContext = synchronized(this) { context }
        node.workflow.validateInputs(currentContext)
        val result = node.step.execute(
            node.workflow,
            currentContext
        )

        // context is read before the step and the step's store is merged into it after. Forked
        // steps on executor threads merge theirs too, so the merge holds the lock and keeps what
        // other steps stored meanwhile.
        synchronized(this) { context = context.merge(result.updatedStore) }
        return result
    }

    /**
     * A GoTo target uses the LookupError shape, naming either a step or a workflow.
     */
    private fun handleOutcome(node: ExecutionNode, outcome: FlowAction) {
        when (outcome) {
            is FlowAction.Continue -> advanceWorkflow(node)
            is FlowAction.End -> abandonWorkflow(node)
            is FlowAction.GoTo -> handleLookupError(node, outcome.target)
            is FlowAction.Retry -> retryStep(node, outcome)
        }
    }

    private fun advanceWorkflow(node: ExecutionNode) {
        synchronized(this) {
            // During a retry restart, only the target step runs before the retried step. For retry
            // C with target A in [A,B,C], readyNodes is [A, C retry 1]. After A, C is already at
            // the head, so B is not queued.
            if (readyNodes.isNotEmpty() && node.isPartOfRetry && readyNodes.first().workflow == node.workflow) return

            // Check if there's a next step in the current workflow
            nextAfter(node.workflow.steps, node.step)?.let {
                // The next step goes to the front, so it runs before any other ready node.
                readyNodes.addFirst(ExecutionNode(node.workflow, it))
                return
            }
        }

        // Await all pending async tests before workflow completion
        val joinResult = awaitAsyncTests()
        if (!joinResult.success) {
            throw AssertionError("Async tests join failed at end of workflow ${node.workflow.workflowId}: ${joinResult.error}")
        }

        nextAfter(workflows, node.workflow)?.let {
            // Outputs are stored from the current context before the next workflow's first step is
            // queued at the front.
            node.workflow.storeOutputs(context)
            val firstStep = it.steps.firstOrNull() ?: throw it.noStepsError()
            readyNodes.addFirst(ExecutionNode(it, firstStep))
            return
        }

        // All workflows completed
        node.workflow.storeOutputs(context)
    }

    /**
     * This defers every later step of the workflow as skipped and drops its pending retry nodes.
     * For steps [A,B,C,D], an End at B defers C and D. No next workflow is queued from here.
     */
    private fun abandonWorkflow(node: ExecutionNode) {
        synchronized(this) {
            // A null seed, meaning the node is the last step, yields an empty sequence.
            generateSequence(nextAfter(node.workflow.steps, node.step)) {
                nextAfter(node.workflow.steps, it)
            }.forEach { deferredNodes.add(ExecutionNode(node.workflow, it)) }

            readyNodes.removeIf { it.workflow == node.workflow && it.isPartOfRetry }
            context = context.merge(node.workflow.storeOutputs(context))
        }
    }

    /**
     * Steps or workflows that lie strictly between the current one and a later target are deferred
     * as skipped before the jump. For steps [A,B,C,D], a GoTo D from A skips B and C. A backward
     * target skips nothing.
     */
    private fun handleLookupError(node: ExecutionNode, lookupError: LookupError) {
        when (lookupError) {
            is LookupError.StepNotFound -> forEachAfter(
                list = node.workflow.steps,
                item = node.step,
                predicate = { it.matches(lookupError) },
                action = { enqueueStep(node, it) }
            )

            is LookupError.WorkflowNotFound -> forEachAfter(
                list = workflows,
                item = node.workflow,
                predicate = { it.matches(lookupError) },
                action = { enqueueWorkflowSteps(it) }
            )
        }

        restartFrom(lookupError, node.workflow)
    }

    private fun retryStep(node: ExecutionNode, retry: FlowAction.Retry) {
        // A limit of 0 stops retrying. Outputs are stored and nothing is queued again.
        if (retry.retryLimit == 0) {
            consoleLog("Retry limit exceeded for ${node.workflow.workflowId} - ${node.step.stepId}")
            node.workflow.storeOutputs(context)
            return
        }

        synchronized(this) {
            retry.target?.let {
                restartFrom(it, node.workflow, partOfRetry = true)
            }

            val updatedStep = node.step.withAction(retry.action)
            // The retried step carries the retry's action, and its count grows by one, which shows
            // up in the test name.
            readyNodes.addLast(ExecutionNode(node.workflow, updatedStep, node.retryCount + 1))
        }

        // The sleep is outside the lock, so forked steps can still update the queues while this
        // waits. A negative limit queues the retry without waiting.
        if (retry.retryLimit > 0) {
            consoleLog("Waiting ${retry.retryAfter}ms before retrying step ${node.step.stepId}")
            clock.sleep(retry.retryAfter)
        }
    }

    /**
     * A target that is not found throws. Otherwise every ready node is discarded, including nodes
     * of other workflows, and the target becomes the only one.
     */
    private fun restartFrom(lookupError: LookupError, workflow: ArazzoWorkflow, partOfRetry: Boolean = false) {
        val node = when (lookupError) {
            is LookupError.StepNotFound ->
                workflow.steps.firstOrNull { it.stepId == lookupError.stepId }?.let {
                    ExecutionNode(workflow, it, isPartOfRetry = partOfRetry)
                } ?: throw lookupError.toException()

            is LookupError.WorkflowNotFound ->
                workflowsById[lookupError.workflowId]?.let {
                    val firstStep = it.steps.firstOrNull() ?: throw it.noStepsError()
                    ExecutionNode(it, firstStep, isPartOfRetry = partOfRetry)
                } ?: throw lookupError.toException()
        }

        synchronized(this) {
            readyNodes.clear()
            readyNodes.add(node)
        }
    }

    /**
     * The first non-null action outcome wins over the result's default. For example, a failure
     * with an action outcome of Retry yields Retry instead of End.
     */
    private fun outcomeOf(result: ExecutionResult): FlowAction {
        val baseAction: FlowAction = when (result.result) {
            is Result.Success -> FlowAction.Continue
            is Result.Failure -> FlowAction.End
        }
        return result.actionResults
            .firstNotNullOfOrNull { it.outcome }
            ?: baseAction
    }

    private fun skipStep(node: ExecutionNode, callback: (ExecutionResult, String) -> Unit) {
        val message = "Step ${node.step.stepId} has been skipped"
        val result = node.failedResultWithSkip(message, context)
        callback(result, displayName(node))
        throw TestAbortedException(message)
    }

    private fun runTest(node: ExecutionNode, callback: (ExecutionResult, String) -> Unit, name: String) {
        runOrFork(node, callback, name)
    }

    /**
     * A forked step's test is always aborted. Its real result reaches the callback later, from the
     * executor.
     */
    private fun runOrFork(node: ExecutionNode, callback: (ExecutionResult, String) -> Unit, name: String) {
        if (node.step.isOptional) {
            logger.boundary()
            logger.log("Forking ${node.step.stepId}...")
            executeStepAsync(node, callback, name)
            throw TestAbortedException("Forked $name, Please check HTML Report for accurate results")
        } else {
            executeStep(node, callback, name)
        }
    }

    private fun enqueueStep(node: ExecutionNode, step: ArazzoStep) {
        deferredNodes.add(ExecutionNode(node.workflow, step))
    }

    /**
     * Every step of a jumped-over workflow is deferred and reported as skipped.
     */
    private fun enqueueWorkflowSteps(workflow: ArazzoWorkflow) {
        workflow.steps.forEach { step ->
            deferredNodes.add(ExecutionNode(workflow, step))
        }
    }

    private fun ArazzoStep.matches(lookupError: LookupError.StepNotFound): Boolean = stepId == lookupError.stepId

    private fun ArazzoWorkflow.matches(lookupError: LookupError.WorkflowNotFound): Boolean = workflowId == lookupError.workflowId

    /**
     * This finds the item by equality, at its first match. For [a,b,c], c gives index 2, which is
     * outside 0 until 2, so the result is null. A missing item gives -1, also null.
     */
    private fun <T> nextAfter(list: List<T>, item: T): T? {
        val index = list.indexOf(item)
        return if (index in 0 until list.size - 1) list[index + 1] else null
    }

    /**
     * Both ends are excluded. With index 0 and end 3, subList(1,3) acts on elements 1 and 2. The
     * predicate is searched from the list's start, so an earlier match gives no action.
     */
    private fun <T> forEachAfter(list: List<T>, item: T, predicate: (T) -> Boolean, action: (T) -> Unit) {
        val index = list.indexOf(item)
        val end = list.indexOfFirst(predicate)
        if (index >= 0 && end >= 0 && index < end) {
            list.subList(index + 1, end).forEach(action)
        }
    }

    private fun ArazzoWorkflow.noStepsError(): ContractException {
        return ContractException("Workflow $workflowId has no steps", breadCrumb = workflowId)
    }

    /**
     * joinExecuted sets the re-queued copy apart from the original, and readyNodes.remove in
     * awaitDependencies relies on this data class equality.
     */
    private data class ExecutionNode(
        val workflow: ArazzoWorkflow,
        val step: ArazzoStep,
        val retryCount: Int = 0,
        val isPartOfRetry: Boolean = false,
        val joinExecuted: Boolean = false
    )

    /**
     * Both stores are the given context, so a reported failure adds nothing to the store. skip
     * marks the failure as skipped unless false is passed.
     */
    private fun ExecutionNode.failedResultWithSkip(message: String, context: ExecutionContext, skip: Boolean = true): ExecutionResult {
        return ExecutionResult(
            workflow = this.workflow,
            step = this.step,
            result = Result.Failure(message, isSkipped = skip),
            inputStore = context,
            updatedStore = context,
        )
    }

    private fun ExecutionNode.failedResult(message: String, context: ExecutionContext): ExecutionResult {
        return ExecutionResult(
            workflow = this.workflow,
            step = this.step,
            result = Result.Failure(message),
            inputStore = context,
            updatedStore = context,
        )
    }

}
