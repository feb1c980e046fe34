/*
 * Builds the Arazzo HTML report. writeReport copies static assets, renders the Thymeleaf template
 * "report/index" and writes the result as index.html, then opens it in a browser if asked.
 * Rendering draws everything from the one ArazzoHtmlReportInput: statistics folded from the test
 * result records, success criteria and approval status derived from those statistics, per-row
 * results, configured contract sources and a timestamp. Two rendering steps also write side files
 * into the output directory's assets, the grouped test data as JSON and one Mermaid diagram text
 * per workflow, and return that content for embedding in the page. All values reach the template
 * as one variable map.
 */
package io.ralraro.arazzo.internal.report2

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.report.groupByWorkflowAndStep
import io.ralraro.core.SourceProvider
import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.config.v3.SpecExecutionConfig
import io.ralraro.test.reports.coverage.html.HtmlTemplateConfiguration
import io.ralraro.test.reports.coverage.html.writeToFileToAssets
import org.thymeleaf.context.Context
import java.io.File
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class HtmlReportGenerator(private val input: ArazzoHtmlReportInput) {
    /**
     * Returns the written index.html file, so callers get its location even when no browser is
     * opened.
     */
    fun writeReport(openBrowser: Boolean): File {
        val outputDirectory = input.htmlReportConfiguration.formatter.outputDirectoryOrDefault

        ReportUtils.copyReportAssets(outputDirectory)
        val stubUsageReport = File(outputDirectory, "index.html")
        // Rendering also writes test_data.json and the per-workflow Mermaid files under this
        // directory, so those appear before index.html does.
        val htmlString = renderIndexTemplate(File(outputDirectory))

        if (stubUsageReport.parentFile.exists().not()) {
            stubUsageReport.parentFile.mkdirs()
        }
        // Kotlin's writer() defaults to UTF-8, and use closes the stream even if the write throws;
        // any existing index.html is overwritten.
        stubUsageReport.outputStream().writer().use {
            it.write(htmlString)
        }
        if (openBrowser) {
            ReportUtils.openInBrowser(stubUsageReport.absolutePath)
        }
        return stubUsageReport
    }

    /**
     * The summary is computed first because both the thresholds and the approval status are
     * derived from it.
     */
    private fun renderIndexTemplate(outputDirectory: File): String {
        val summary = buildSummary()
        val thresholds = buildThresholds(summary)
        val encodedTestData = writeTestDataJson(outputDirectory)
        val encodedMermaidData = writeMermaidDiagrams(outputDirectory)
        val header = buildHeader()
        val status = computeStatus(summary, thresholds)
        val duration = ReportUtils.formatDuration(summary.totalTimeTaken)
        val systemUnderTest = buildSpecInfos()
        val arazzoSuccessCriteria = buildApiResults()
        val sources = buildSources()
        val timestamp = formatTimestamp()

        val variables = TemplateVariables(
            reportVariables = header,
            status = status,
            summary = summary,
            successCriteria = thresholds,
            systemUnderTest = systemUnderTest,
            arazzoSuccessCriteria = arazzoSuccessCriteria,
            sources = sources,
            testDuration = duration,
            timeStamp = timestamp,
            ralraroVersion = input.ralraroVersion,
            testData = encodedTestData,
            mermaidData = encodedMermaidData
        )

        val templateEngine = HtmlTemplateConfiguration.configureTemplateEngine()
        val context = Context()
        // Each entry of the map becomes a template variable, so the template's expressions depend
        // on the key names that toMap produces.
        context.setVariables(variables.toMap())
        return templateEngine.process("report/index", context)
    }

    private fun buildHeader(): ReportVariables {
        return ReportVariables(
            input.htmlReportConfiguration.formatter.titleOrDefault,
            input.htmlReportConfiguration.formatter.logoOrDefault,
            input.htmlReportConfiguration.formatter.logoAltTextOrDefault,
            input.htmlReportConfiguration.formatter.headingOrDefault,
        )
    }

    private fun buildSummary(): ResultStatistics {
        val seed = ResultStatistics()
        // fold threads the value returned by addResult into the next step; with no records the
        // empty seed is returned unchanged.
        val base = input.reportInput.testResultRecords.fold(seed) { stats, record -> stats.addResult(record) }
        // Total coverage is not derived from the records: it is taken as given from the report
        // input.
        return base.copy(totalCoverage = input.reportInput.coveragePercent)
    }

    private fun buildThresholds(statistics: ResultStatistics): ReportSuccessCriteria {
        val minThresholdPercentage = input.htmlReportConfiguration.successCriteria.minThresholdPercentageOrDefault
        val maxMissedEndpoints = input.htmlReportConfiguration.successCriteria.maxMissedEndpointsInSpecOrDefault
        // Both limits must hold. For example, 80 percent coverage against a 70 percent minimum
        // with 2 skipped against a maximum of 3 meets the criteria, while 4 skipped does not.
        val criteriaMet = (statistics.totalCoverage >= minThresholdPercentage && statistics.totalSkipped <= maxMissedEndpoints)
        val enforce = input.htmlReportConfiguration.successCriteria.enforceOrDefault
        // When the config yields no test timeout, 6000 ms is reported.
        val timeoutMs = input.ralraroConfig.getTestTimeoutInMilliseconds() ?: 6000L
        return ReportSuccessCriteria(criteriaMet, minThresholdPercentage, maxMissedEndpoints, timeoutMs, enforce)
    }

    // Rejected on any failure, or when enforced success criteria are not met
    private fun computeStatus(statistics: ResultStatistics, thresholds: ReportSuccessCriteria): ApprovalStatus {
        val anyFailures = statistics.totalFailures != 0
        // If enforcement is off, unmet criteria are still reported but cannot reject the run.
        val thresholdsFailed = thresholds.enforce && !thresholds.criteriaMet
        return if (anyFailures || thresholdsFailed) ApprovalStatus.REJECTED else ApprovalStatus.APPROVED
    }

    private fun buildSpecInfos(): List<SystemUnderTest> {
        return input.reportInput.allApisInformation.map { specInfo ->
            SystemUnderTest(specInfo.apiName, specInfo.protocol, specInfo.source, specInfo.baseUrl)
        }
    }

    private fun buildSources(): List<ContractSource2> {
        val ralraroConfig = input.ralraroConfig
        val sources = RalraroConfig.getSources(ralraroConfig)
        return sources.map { source ->
            val test = source.test ?: emptyList()
            // A null stub list gives no stubs. An object entry contributes all its specs, and a
            // string entry contributes its single value.
            val stubs = (source.stub ?: emptyList()).flatMap { specExecutionConfig ->
                when (specExecutionConfig) {
                    is SpecExecutionConfig.ObjectValue -> specExecutionConfig.specs
                    is SpecExecutionConfig.StringValue -> listOf(specExecutionConfig.value)
                }
            }

            val provider = source.provider
            // The provider decides what is shown as the repository: the git repository, the local
            // directory (falling back to the working directory), or for web the host of the first
            // test URL.
            val repository: String = when (provider) {
                SourceProvider.git -> source.repository ?: "Unknown"
                SourceProvider.filesystem -> source.directory ?: WorkingDirectory().path
                SourceProvider.web -> {
                    val url = source.test?.firstOrNull()
                    // A test entry that is not a valid URL makes the URL constructor throw here.
                    val host = url?.let { URL(it).host }
                    host ?: "Unknown"
                }
            }

            ContractSource2(
                test = test,
                stub = stubs,
                provider = provider,
                repository = repository,
                branch = source.branch
            )
        }
    }

    private fun formatTimestamp(): String {
        // Locale.ENGLISH keeps day and month abbreviations and the AM/PM marker in English
        // whatever the default locale is, and h gives a 12-hour clock.
        val formatter = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy h:mma", Locale.ENGLISH)
        return LocalDateTime.now().format(formatter)
    }

    private fun buildApiResults(): List<ArazzoHtmlRow> {
        // Each coverage row scans every record, keeping only those that match on both workflow and
        // step, so the counts cost rows times records.
        return input.reportInput.coverageRows.map { row ->
            val matchingResults = input.reportInput.testResultRecords.filter { record ->
                record.step == row.step && record.workflow == row.workflow
            }
            val rowCount = RowCount.fromResults(matchingResults)
            // A workflow's rows are consecutive: only its first row has coverageKnown set, and
            // scenarioCount is its number of steps, so they give the workflow cell and its span.
            ArazzoHtmlRow(
                coverage = row.coveragePercent,
                workflow = row.workflow,
                step = row.step,
                result = row.result,
                showWorkflow = row.coverageKnown,
                counts = rowCount,
                workflowRowSpan = row.scenarioCount
            )
        }
    }

    private fun writeTestDataJson(outputDirectory: File): String {
        val objectMapper = ObjectMapper()
        val data = input.reportInput.testResultRecords.groupByWorkflowAndStep()
        val encodedData = objectMapper.writeValueAsString(data)
        // The mapper is switched to indentation only after the compact string has been taken, so
        // the template embeds compact JSON while the asset file is indented.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT)
        val fileData = objectMapper.writeValueAsString(data)
        writeToFileToAssets(outputDirectory.canonicalPath, "test_data.json", fileData)
        return encodedData
    }

    private fun writeMermaidDiagrams(outputDirectory: File): Map<String, String> {
        // Dots in the group key are replaced so it can be used as a template key and file name
        val grouped = input.reportInput.testResultRecords
            .groupBy { record -> record.inputContext.workflowId() }
            .mapKeys { (key, _) -> key.replace(".", "_") }

        val mermaids = grouped.mapValues { (workflow, records) ->
            val data = DiagramRenderer(input.reportInput.feature, records).render()
            // Listeners get each workflow's diagram text before that text is written to disk.
            input.reportInput.hooks.onEachListener { this.onContextDiagrams(workflow, data) }
            writeToFileToAssets(outputDirectory.canonicalPath, "$workflow-mermaid.txt", data)
            data
        }

        return mermaids
    }
}
