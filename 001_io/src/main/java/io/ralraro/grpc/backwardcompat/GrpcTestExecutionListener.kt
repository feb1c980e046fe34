package io.ralraro.grpc.backwardcompat

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

/**
 * Counts the tests and containers of a launcher run that did not succeed; the exit code is 1 when
 * any did, or when no test ran.
 */
class GrpcTestExecutionListener : TestExecutionListener {
    @Volatile
    private var failures = 0
    @Volatile
    private var tests = 0

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testIdentifier.isTest) tests++
        if (testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL) failures++
    }

    fun exitCode(): Int = if (failures > 0 || tests == 0) 1 else 0
}
