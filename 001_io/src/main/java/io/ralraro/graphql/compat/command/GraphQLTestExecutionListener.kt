package io.ralraro.graphql.compat.command

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the GraphQL contract tests (and test containers) that did not succeed; the contract
 * execution listener of the test runtime prints each result.
 */
class GraphQLTestExecutionListener : TestExecutionListener {
    private val failed = AtomicInteger()

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL) failed.incrementAndGet()
    }

    /** The number of failed tests: 0 when all passed. */
    fun failureCount(): Int = failed.get()
}
