/*
 * Builds JUnit dynamic tests from the async specs and records each result in the shared
 * TestRunState. Spec files set on AsyncTestExecutor take precedence over the config's test specs,
 * and its filters pick which scenarios run. Each finished test is passed to AsyncTestExecutor at
 * once, and the full list goes out when the stream closes.
 */
package io.ralraro.async.test

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.testSpecExecutionInfos
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.metadata.ElapsedDuration
import io.ralraro.async.internal.metadata.TestExecutionMetadata
import io.ralraro.async.internal.report.AsyncTestExecutor
import io.ralraro.async.internal.report.TestReportWriter
import io.ralraro.async.internal.report.TestRunState
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.DynamicTest
import java.util.stream.Stream

/**
 * The async contract tests of the test specs in the ralraro config: one dynamic test per operation
 * exchange. Each result is recorded for the report, which is written when the stream closes.
 */
interface RalraroAsyncContractTest : RalraroContractTestRunner {
    override fun testStream(): Stream<DynamicTest> {
        val config = ralraroConfig()
        // TestRunState is shared, so the results and specs of an earlier run are cleared before
        // this run adds any.
        TestRunState.startTime = System.currentTimeMillis()
        TestRunState.rootContractPath = config
        TestRunState.testResults.clear()
        TestRunState.specPath.clear()

        // A null specFiles falls back to the config's test spec infos, while an empty list yields
        // no tests.
        val specInfos = AsyncTestExecutor.specFiles?.map { SpecExecutionInfo.from(it) } ?: testSpecExecutionInfos()
        val specs = specInfos.map { AsyncSpec.FACTORY.create(it, ExecutionMode.TEST, config) }
        TestRunState.specPath.addAll(specs)

        // With no filters set, every task of every suite becomes a test.
        val tests = specs.flatMap { spec ->
            spec.createTestSuite(config, AsyncExternalConfig(), ExecutionMode.TEST, true).tasks
                .filter { task -> AsyncTestExecutor.filters?.accepts(task.scenario) ?: true }.map { task ->
                DynamicTest.dynamicTest(task.name) {
                    val start = System.currentTimeMillis()
                    val result = task.runTest()
                    val metadata = TestExecutionMetadata.create(task, result, ElapsedDuration(start, System.currentTimeMillis()))
                    TestRunState.testResults.add(metadata)
                    AsyncTestExecutor.notifyResult(metadata)
                    // Fails only after the result is recorded and notified, so failed tests still
                    // reach the report.
                    if (!result.isSuccess()) Assertions.fail<Unit>(result.buildFailureReport())
                }
            }
        }
        // The report is written only when the caller closes the returned stream.
        return tests.stream().onClose {
            AsyncTestExecutor.notifyComplete(TestRunState.testResults.toList())
            generateReports()
        }
    }

    override fun generateReports() {
        TestReportWriter.writeReport()
    }
}
