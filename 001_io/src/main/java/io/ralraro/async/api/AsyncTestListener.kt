/*
 * Callback contract for single test results and an optional end-of-suite summary.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.metadata.TestExecutionMetadata

interface AsyncTestListener {
    fun onTestResult(metadata: TestExecutionMetadata)
    fun onTestSuiteComplete(metadata: List<TestExecutionMetadata>) {}
}
