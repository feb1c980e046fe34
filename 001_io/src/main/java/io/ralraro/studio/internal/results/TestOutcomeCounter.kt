/*
 * Counts JUnit Platform test results by outcome and turns them into a process exit code.
 */
package io.ralraro.studio.internal.results

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

internal class TestOutcomeCounter : TestExecutionListener {
    var total: Int = 0
    var failed: Int = 0
    var aborted: Int = 0

    /**
     * Only failures decide the code: 3 tests with 1 aborted and 0 failed give 0, and any failure
     * gives 1.
     */
    fun getExitCode(): Int =
        when (failed) {
            0 -> 0
            else -> 1
        }

    override fun executionFinished(testIdentifier: TestIdentifier, result: org.junit.platform.engine.TestExecutionResult) {
        // Containers such as classes are skipped, so only tests are counted.
        if (!testIdentifier.isTest) {
            return
        }

        when (result.status ?: return) {
            TestExecutionResult.Status.FAILED -> failed++.also { total++ }
            TestExecutionResult.Status.ABORTED -> aborted++.also { total++ }
            TestExecutionResult.Status.SUCCESSFUL -> total++
        }
    }
}
