/*
 * Runs lint rules concurrently on a fixed thread pool and merges their problems into the context's
 * collector. Before each rule is submitted, the action is called with that rule's category, and
 * the rule is submitted only if that call succeeds. A failing action stops further submission.
 * collectProblems then waits on every submitted future in order, adds their problems, and rethrows
 * the action failure afterwards. The pool is shut down on every exit path.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.ProblemCollector
import io.ralraro.linter.internal.licensing.RuleCategory
import io.ralraro.linter.internal.licensing.reportLint
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.run.LintRunMetadata
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object RuleExecutor {
fun runAll(
    rules: List<LintRule>,
    context: LintContext,
    metadata: LintRunMetadata,
    parallelism: Int = Runtime.getRuntime().availableProcessors(),
    action: (LintRunMetadata, RuleCategory) -> Unit = ::reportLint,
) {
    if (rules.isEmpty()) return
    require(parallelism > 0) { "parallelism must be greater than zero" }

    // The rule count caps the pool size, so 3 rules with parallelism 8 start only 3 threads.
    val executor = Executors.newFixedThreadPool(minOf(rules.size, parallelism))
    try {
        val futures = submitAll(rules, executor, context, metadata, action)
        collectProblems(futures, context.problemCollector)
    } finally {
        // shutdownNow also interrupts rules that are still running when a result or a report
        // throws.
        executor.shutdownNow()
    }
}

private fun submitAll(
    rules: List<LintRule>,
    executor: ExecutorService,
    context: LintContext,
    metadata: LintRunMetadata,
    action: (LintRunMetadata, RuleCategory) -> Unit,
): LintFutureBatch {
    val futures = mutableListOf<Future<List<LintProblem>>>()
    for (rule in rules) {
        try {
            action(metadata, rule.category)
        } catch (error: Exception) {
            return LintFutureBatch(futures, error)
        }
        futures += executor.submit(Callable { lintWith(rule, context) })
    }
    return LintFutureBatch(futures)
}

private fun collectProblems(batch: LintFutureBatch, collector: ProblemCollector) {
    // Problems of the rules already submitted are collected before a reporting failure is rethrown.
    batch.futures.flatMap(::awaitResult).forEach(collector::add)
    batch.error?.let { throw it }
}

private fun <T> awaitResult(future: Future<T>): T {
    return try {
        future.get()
    } catch (error: ExecutionException) {
        // Unwraps the rule's own exception so callers see it instead of the executor's wrapper.
        throw error.cause ?: error
    } catch (error: InterruptedException) {
        // Restores the interrupt flag before rethrowing, so callers can still see it.
        Thread.currentThread().interrupt()
        throw error
    }
}

private fun lintWith(rule: LintRule, context: LintContext): List<LintProblem> {
    return rule.lint(context)
}
}
