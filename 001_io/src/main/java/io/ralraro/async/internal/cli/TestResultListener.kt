package io.ralraro.async.internal.cli

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import java.util.concurrent.atomic.AtomicInteger

/** Counts the tests of a launcher run; the exit code is 1 when any test or container failed. */
class TestResultListener : TestExecutionListener {
    private val failures = AtomicInteger(0)

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL) failures.incrementAndGet()
    }

    fun exitCode(): Int = if (failures.get() > 0) 1 else 0
}
