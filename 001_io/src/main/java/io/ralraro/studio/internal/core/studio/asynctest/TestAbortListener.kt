/*
 * Stops a JUnit run by throwing StudioTestStoppedError once the stop condition holds for the
 * target. The check runs each time a test starts and each time a dynamic test is registered.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.studio.internal.core.studio.stoppage.StudioTestStoppedError
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

class TestAbortListener(
    private val targetName: String,
    private val condition: StopCondition
) : TestExecutionListener {

    private fun checkAbort() {
        if (condition.shouldAbort(targetName)) {
            throw StudioTestStoppedError(targetName)
        }
    }

    override fun executionStarted(testIdentifier: TestIdentifier) = checkAbort()
    override fun dynamicTestRegistered(testIdentifier: TestIdentifier) = checkAbort()
}
