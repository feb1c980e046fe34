/*
 * Counts finished leaf tests and keeps a failure message for the launcher run it is registered on.
 * Containers are skipped before counting, and each later failure with a throwable replaces the
 * stored message.
 */
package io.ralraro.studio.internal.core.studio.execution

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import java.util.concurrent.atomic.AtomicInteger

class FailureCapturingListener : TestExecutionListener {
    private val finishedCount = AtomicInteger(0)
    private var errorMessage: String? = null

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (!testIdentifier.isTest) return
        finishedCount.incrementAndGet()

        if (testExecutionResult.status != TestExecutionResult.Status.FAILED) return
        // A failed result with no throwable leaves the message unchanged, and a throwable with a
        // null message is stored as "Unknown error".
        testExecutionResult.throwable.ifPresent(::recordError)
    }

    fun getFinishedCount(): Int = finishedCount.get()
    fun getErrorMessage(): String? = errorMessage

    private fun recordError(e: Throwable) {
        errorMessage = e.message ?: "Unknown error"
    }
}
