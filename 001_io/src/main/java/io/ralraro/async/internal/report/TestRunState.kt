/*
 * Process-wide holder of one async test run's report inputs: results, start time, config, specs,
 * report options and per-channel operation counts. As a singleton, its values stay in place
 * between runs in the same JVM until they are reassigned.
 */
package io.ralraro.async.internal.report

import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.metadata.TestExecutionMetadata
import io.ralraro.core.RalraroConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import java.util.Collections

/** What one async contract test run collects for its report. */
internal object TestRunState {
    val testResults: MutableList<TestExecutionMetadata> = Collections.synchronizedList(mutableListOf())
    var startTime: Long = System.currentTimeMillis()
    var rootContractPath: RalraroConfig = RalraroConfig()
    val specPath: MutableSet<AsyncSpec> = linkedSetOf()
    /**
     * ReportSetup.configure replaces this default with the command's report options.
     */
    var pathCount: InsightsReportOptions = InsightsReportOptions.sniff()
    var channelOperationPathCount: Map<String, Int> = emptyMap()
}
