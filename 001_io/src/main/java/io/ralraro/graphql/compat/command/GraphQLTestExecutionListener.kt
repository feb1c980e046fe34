package io.ralraro.graphql.compat.command

import io.ralraro.core.log.logger
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the GraphQL contract tests that ran, passed and failed, and prints each failure and the
 * totals.
 */
class GraphQLTestExecutionListener : TestExecutionListener {
    private val passed = AtomicInteger()
    private val failed = AtomicInteger()

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (!testIdentifier.isTest) {
            if (testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL) {
                failed.incrementAndGet()
                logger.log("${testIdentifier.displayName} could not run: ${testExecutionResult.throwable.map { it.message }.orElse("")}")
            }
            if (testIdentifier.parentId.isEmpty) logger.log("Tests run: ${passed.get() + failed.get()}, Successes: ${passed.get()}, Failures: ${failed.get()}")
            return
        }
        when (testExecutionResult.status) {
            TestExecutionResult.Status.SUCCESSFUL -> {
                passed.incrementAndGet()
                logger.log("${testIdentifier.displayName} has SUCCEEDED")
            }
            else -> {
                failed.incrementAndGet()
                logger.log("${testIdentifier.displayName} has FAILED\n${testExecutionResult.throwable.map { it.message }.orElse("")}")
            }
        }
    }

    /** The number of failed tests: 0 when all passed. */
    fun failureCount(): Int = failed.get()
}
