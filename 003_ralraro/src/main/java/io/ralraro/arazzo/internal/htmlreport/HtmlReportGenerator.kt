/*
 * Builds the Arazzo HTML report. generateReport copies assets into the configured report
 * directory, renders the Thymeleaf template "report/index", writes the result as index.html and
 * can open it in a browser. Rendering gathers totals from the test result records and derives
 * success criteria and an approval status from them. It then assembles rows, sources and metadata
 * into TemplateVariables. Along the way it writes test_data.json and one Mermaid flowchart text
 * file per context into the report assets, and passes each flowchart to the input's hooks.
 */
package io.ralraro.arazzo.internal.htmlreport

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.diagram.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.diagram.MermaidFlowchart
import io.ralraro.arazzo.internal.diagram.groupByWorkflowAndStep
import io.ralraro.core.SourceProvider
import io.ralraro.core.WorkingDirectory
import io.ralraro.test.reports.coverage.html.HtmlTemplateConfiguration
import io.ralraro.test.reports.coverage.html.writeToFileToAssets
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.thymeleaf.context.Context

class HtmlReportGenerator(private val input: ArazzoHtmlReportInput) {
    /**
     * Returns the written index.html whether or not it was opened.
     */
    fun generateReport(shouldOpen: Boolean): File {
        val reportDirectoryPath = input.htmlReportConfiguration.configuration.reportDirectory
        // Assets are copied before rendering, and rendering itself writes further asset files into
        // the same directory.
        ReportUtils.copyReportAssets(reportDirectoryPath)
        val htmlFile = File(reportDirectoryPath, "index.html")

        // Rendering has side effects: test_data.json and the per-context flowchart files are
        // written here, before index.html exists.
        val indexHtml = renderIndexHtml(File(reportDirectoryPath))
        // Creates the report directory if it is absent, so that writeText has a place to write.
        if (!htmlFile.parentFile.exists()) htmlFile.parentFile.mkdirs()
        htmlFile.writeText(indexHtml)

        if (shouldOpen) ReportUtils.openBrowser(htmlFile.absolutePath)

        return htmlFile
    }

    /**
     * Totals are computed first because both the success criteria and the approval status depend
     * on them.
     */
    private fun renderIndexHtml(reportDirectory: File): String {
        val testTotals = buildTotals()
        val configuredSuccessCriteria = buildThresholds(testTotals)
        // Returns compact JSON for the template and also writes an indented copy to disk.
        val testDataJson = writeTestDataJson(reportDirectory)
        val mermaidFlowcharts = buildMermaidDiagrams(reportDirectory)
        val summary = buildSummary()
        // Unlike the other steps, this one depends on the thresholds computed above.
        val approvalStatus = resolveStatus(testTotals, configuredSuccessCriteria)
        val testDuration = ReportUtils.formatDuration(testTotals.totalTimeTaken)
        val systemUnderTest = buildWorkflowItems()
        val rows = buildRows()
        val contractSources = buildSpecSources()
        val lastUpdated = currentTimestamp()

        val context = TemplateVariables(
            summary = summary,
            approvalStatus = approvalStatus,
            testTotals = testTotals,
            successCriteria = configuredSuccessCriteria,
            detailsList = systemUnderTest,
            rows = rows,
            contractSources = contractSources,
            testDuration = testDuration,
            lastUpdated = lastUpdated,
            ralraroVersion = input.ralraroVersion,
            testScenarioDetailsJson = testDataJson,
            mermaidFlowcharts = mermaidFlowcharts,
        )

        val engine = HtmlTemplateConfiguration.configureTemplateEngine()
        // The template receives TemplateVariables flattened to a map, so its variable names are
        // the map keys.
        val thymeleafContext = Context().apply { setVariables(context.toMap()) }
        return engine.process("report/index", thymeleafContext)
    }

    private fun buildSummary() = ReportVariables(
        title = input.htmlReportConfiguration.configuration.title,
        projectVersion = input.htmlReportConfiguration.configuration.subtitle,
        footer = input.htmlReportConfiguration.configuration.footer,
        logo = input.htmlReportConfiguration.configuration.logo
    )

    /**
     * Folds every result record into one ResultStatistics, starting from an empty instance, so no
     * records means default totals.
     */
    private fun buildTotals(): ResultStatistics {
        val baseTestTotals = ResultStatistics()
        val testTotals = input.reportInput.testResultRecords.fold(baseTestTotals) { acc, item ->
            acc.addResult(item)
        }
        // The coverage from the fold is discarded and replaced by the input's own computed
        // percentage.
        return testTotals.copy(totalCoverage = input.reportInput.computeCoveragePercent())
    }

    /**
     * Criteria are met only if both checks pass. For example, coverage 85 with minimum 80 but 2
     * skipped against a maximum of 1 gives false.
     */
    private fun buildThresholds(testTotals: ResultStatistics): ReportSuccessCriteria {
        val successCriteria = input.htmlReportConfiguration.successCriteria
        val minimumCoverage = successCriteria.minThresholdPercentageOrDefault
        val maxMissed = successCriteria.maxMissedEndpointsInSpecOrDefault
        // The missed-operations limit is checked against the skipped count.
        val criteriaMet = testTotals.totalCoverage >= minimumCoverage && testTotals.totalSkipped <= maxMissed
        val enforce = successCriteria.enforceOrDefault
        // Falls back to 6000 ms when the core configuration sets no test timeout.
        val configuredTestTimeoutMillis = input.ralraroConfig.testTimeoutInMilliseconds ?: 6_000L

        return ReportSuccessCriteria(
            criteriaMet = criteriaMet,
            minCoverageThreshold = minimumCoverage,
            maxMissedOperationsInSpec = maxMissed,
            enforce = enforce,
            testTimeoutMillis = configuredTestTimeoutMillis
        )
    }

    private fun resolveStatus(
        testTotals: ResultStatistics,
        configuredSuccessCriteria: ReportSuccessCriteria
    ): ApprovalStatus {
        val headlineApprovalStatus = when {
            // Any failure rejects the run, even when enforcement is off or the criteria are met.
            testTotals.totalFailures != 0 -> ApprovalStatus.REJECTED
            // With no failures, the run is approved if enforcement is off or the criteria are met.
            // It is rejected only when enforcement is on and the criteria fail, for example
            // coverage 70 against a minimum of 80.
            !configuredSuccessCriteria.enforce || configuredSuccessCriteria.criteriaMet -> ApprovalStatus.APPROVED
            else -> ApprovalStatus.REJECTED
        }
        return headlineApprovalStatus
    }

    private fun buildWorkflowItems() = input.reportInput.allApisInformation.map { workflowInformation ->
        SystemUnderTest(
            name = workflowInformation.name,
            protocol = workflowInformation.protocol,
            specConfigurationName = workflowInformation.source,
            baseUrl = workflowInformation.url,
        )
    }

    /**
     * Produces one entry per configured specification source, listing its test and mock spec
     * paths.
     */
    private fun buildSpecSources(): List<ContractSource2> {
        return input.ralraroConfig.specificationSources.map { source ->
            val stubSources = source.test.map { it.specPathInConfig }
            val mockSources = source.mock.map { it.specPathInConfig }
            val sourceName = source.type

            // Git sources show their repository and filesystem sources their directory, defaulting
            // to the working directory path. Any missing repository or other source type shows
            // "Unknown".
            val sourceUri = when (sourceName) {
                SourceProvider.git -> source.repository ?: "Unknown"
                SourceProvider.filesystem -> source.directory ?: WorkingDirectory().path
                else -> "Unknown"
            }

            ContractSource2(
                stubSpecFiles = stubSources,
                mockSpecFiles = mockSources,
                sourceName = sourceName,
                sourceURI = sourceUri,
                branchName = source.branch
            )
        }
    }

    /**
     * English day and month abbreviations regardless of the default locale, with 12-hour time and
     * an AM/PM marker.
     */
    private fun currentTimestamp(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEE, MMM dd yyyy h:mma", Locale.ENGLISH))

    /**
     * Each coverage row gets counts from the records that match both its step and its workflow. A
     * row with no matching records gets counts built from an empty list.
     */
    private fun buildRows(): List<ArazzoHtmlRow> {
        val coverageFlatRowsForGherkinTestDetails = input.reportInput.coverageRows
        return coverageFlatRowsForGherkinTestDetails.map { flattenedCoverageRowForTemplate ->
            val resultsForGherkinScenario =
                input.reportInput.testResultRecords.filter { result -> result.step == flattenedCoverageRowForTemplate.step && result.workflow == flattenedCoverageRowForTemplate.workflow }

            // Display fields come from the coverage row unchanged; only the counts are derived
            // here.
            ArazzoHtmlRow(
                coverage = flattenedCoverageRowForTemplate.coverage,
                workflow = flattenedCoverageRowForTemplate.workflow,
                step = flattenedCoverageRowForTemplate.step,
                result = flattenedCoverageRowForTemplate.result,
                counts = RowCount.factory.fromResults(resultsForGherkinScenario),
                showWorkflow = flattenedCoverageRowForTemplate.showWorkflow,
                workflowRowSpan = flattenedCoverageRowForTemplate.workflowRowSpan
            )
        }
    }

    /**
     * Groups records by workflow and then step before serialising.
     */
    private fun writeTestDataJson(reportDirectory: File): String {
        val mapper = ObjectMapper()
        val gherkinTestDetailsGroupedByFeatureThenGherkinScenario =
            input.reportInput.testResultRecords.groupByWorkflowAndStep()
        val gherkinTestDetailsAsJsonString = mapper.writeValueAsString(gherkinTestDetailsGroupedByFeatureThenGherkinScenario)
        // Indentation is enabled only after the compact string has been produced, so the returned
        // value and the file differ only in formatting.
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        val beautifiedGherkinTestDetailsAsJsonString = mapper.writeValueAsString(gherkinTestDetailsGroupedByFeatureThenGherkinScenario)
        // The indented JSON goes to test_data.json under the report directory.
        writeToFileToAssets(reportDirectory.canonicalPath, "test_data.json", beautifiedGherkinTestDetailsAsJsonString)
        return gherkinTestDetailsAsJsonString
    }

    /**
     * Returns flowcharts keyed by context name with dots replaced by underscores, so
     * "orders.create" becomes "orders_create".
     */
    private fun buildMermaidDiagrams(reportDirectory: File): Map<String, String> {
        val testResultRecords = input.reportInput.testResultRecords
        // Records are grouped by the context name of their input context, giving one flowchart per
        // context.
        val gherkinTestDetailsGroupedByGherkinScenario: Map<String, List<ArazzoTestResultRecord>> =
            testResultRecords.groupBy { it.inputContext.contextName }

        val gherkinTestDetailsGroupedByGherkinScenariosSanitizedName =
            gherkinTestDetailsGroupedByGherkinScenario.entries.associateBy(
                { entry ->
                    val keyThatIsGherkinScenarioNameCapitalizedWithStartingAndEndingEmptySpacesTrimmed =
                        entry.key.replace(".", "_")
                    // associateBy keeps the last entry when two names produce the same key after
                    // replacement.
                    keyThatIsGherkinScenarioNameCapitalizedWithStartingAndEndingEmptySpacesTrimmed },
                { valuePair -> valuePair.value }
            )

        val mermaidFlowcharts =
            gherkinTestDetailsGroupedByGherkinScenariosSanitizedName.mapValues { gherkinTestDetailsGroupedByGherkinScenario ->
                val gherkinScenarioName = gherkinTestDetailsGroupedByGherkinScenario.key
                val gherkinScenarioTestDetails = gherkinTestDetailsGroupedByGherkinScenario.value
                // Each flowchart uses the shared feature plus only that context's records.
                val mermaidFlowchart = MermaidFlowchart(
                    input.reportInput.feature,
                    gherkinScenarioTestDetails,
                ).generateMermaidFlowchart()

                // Hooks receive the sanitised name and the flowchart text before its file is
                // written.
                input.reportInput.hooks.onEachListener { hook ->
                    hook.onContextDiagrams(gherkinScenarioName, mermaidFlowchart)
                }

                // Writes the flowchart to "<sanitised name>-mermaid.txt" in the report assets.
                writeToFileToAssets(reportDirectory.canonicalPath, "$gherkinScenarioName-mermaid.txt", mermaidFlowchart)
                mermaidFlowchart
            }
        return mermaidFlowcharts
    }

}
