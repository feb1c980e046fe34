package io.ralraro.enterprise

import com.google.common.collect.Streams
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.enterprise.exec.internal.contracttest.ContractTestCommand
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.runtime.DeprecationWarning
import io.ralraro.license.core.Executor
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import picocli.CommandLine
import java.util.stream.Stream

/**
 * A minimal "base" test interface for executing Ralraro contract tests via JUnit.
 *
 * It discovers:
 *   - Contract test runners (via [ContractTestCommand]) to generate contract tests from selected specs.
 *   - Mock runners (via [MockCommand]) that are started before the tests run.
 *
 * Notes:
 *   - On teardown, reports are generated, each [RalraroMockRunner] is closed and the mock threads are stopped.
 *   - Mock providers are started automatically during [RalraroContractTest.setup].
 */
interface RalraroContractTest {
    /**
     * These fields are built once, when the companion loads, so runners are selected before
     * setup() runs.
     */
    companion object {
        /**
         * Options take defaults and are validated before either command reads them.
         */
        private val insightsOptions = InsightsReportOptionsWithConfig().apply { useDefaults(); validate() }
        private val contractRunners = ContractTestCommand(insightsOptions).selectRunners().map { it.runner() }
        private val mockRunners = MockCommand(insightsOptions = insightsOptions).selectPlugins().map { it.toRunner() }
        private val mockServerThreads = mutableListOf<Thread>()

        /**
         * Global JUnit lifecycle hook that launches mock providers in background threads.
         */
        @JvmStatic
        @BeforeAll
        fun setup() {
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
            // Turns off the deprecation banner, which points users to this interface.
            DeprecationWarning.setEnabled(false)
            println("Using ralraro enterprise - ${VersionInfo.describe()}")

            mockRunners.forEachIndexed { index, runner ->
                val mockRunnerThread = Thread { runMockRunner(runner) }
                mockRunnerThread.name = "MockRunner-$index"
                // Non-daemon threads keep the JVM alive until teardown() stops them.
                mockRunnerThread.isDaemon = false
                mockRunnerThread.start()
                mockServerThreads.add(mockRunnerThread)
            }

            // A fixed 10-second pause before any test runs; mock readiness is not otherwise
            // checked.
            Thread.sleep(10_000)
        }

        /**
         * Global JUnit lifecycle hook that:
         *   1) Generates contract test reports.
         *   2) Closes all mock provider runners.
         *   3) Interrupts their threads and waits for them to finish.
         */
        @JvmStatic
        @AfterAll
        fun teardown() {
            // Reports are written before the mocks are closed.
            try {
                contractRunners.forEach { it.generateReports() }
            } finally {
                try {
                    // Runners are closed first, then threads interrupted and joined for up to 5 s
                    // each, so the worst case is 5 s per thread.
                    mockRunners.forEach { it.close() }
                    mockServerThreads.forEach { it.interrupt() }
                    mockServerThreads.forEach { it.join(5000) }
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag so callers still see the interruption.
                    Thread.currentThread().interrupt()
                } finally {
                    // Runs even if close() throws, so the thread list always ends empty.
                    mockServerThreads.clear()
                }
            }
        }

        /**
         * Runs a [RalraroMockRunner] as a picocli [CommandLine] command.
         *
         * Any exception is printed along with its stack trace.
         *
         * @param runner the mock provider instance to execute.
         */
        private fun runMockRunner(runner: RalraroMockRunner) {
            try {
                // This thread lives as long as execute() runs; its exit code is ignored.
                CommandLine(runner).execute()

            } catch (e: Exception) {
                println("Error starting mock runner: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Collects the [DynamicTest] streams of all contract test runners into a single stream.
     *
     * @return a stream of JUnit [DynamicTest] instances.
     */
    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        // Streams are joined in runner order; with no runners the result is an empty stream.
        val dynamicTestBatches = contractRunners.map { it.testStream() }
        return Streams.concat(*(dynamicTestBatches.toTypedArray()))
    }
}
