/*
 * Callback contract for receiving JUnit Platform test results, a final TestSummary and free-text
 * messages.
 */
package io.ralraro.kafka.summary.listener

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

interface TestResultListener {
    fun reportSummary(summary: TestSummary)
    fun executionFinished(testIdentifier: TestIdentifier?, testExecutionResult: TestExecutionResult?)
    fun reportMessage(message: String)
}
