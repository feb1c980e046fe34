/*
 * Builds an HTML coverage report for Arazzo workflow test runs from a ReportContext and writes it,
 * with JSON and Mermaid assets, into the configured output directory. writeReport drives the flow.
 * renderHtml gathers statistics, thresholds, grouped test data, per-spec step tables and diagrams
 * into a TemplateVariables model and renders it through Thymeleaf; writeReport then writes
 * index.html and workflow_outputs.json. Side files go under an "assets" subfolder, and the same
 * test result records feed the statistics, the tables and the diagrams. Spec ids and context names
 * are hex-encoded to build DOM ids and hashed with MD5 to build asset file names.
 */
package io.ralraro.arazzo.internal.report2

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.report.ArazzoOutputAggregator
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.MermaidFlowchart
import io.ralraro.arazzo.internal.report.WorkflowCoverageRow
import io.ralraro.arazzo.internal.report.groupResults
import io.ralraro.core.SourceProvider
import io.ralraro.core.WorkingDirectory
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import org.thymeleaf.templatemode.TemplateMode
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver

internal class HtmlReportGenerator(
    private val context: ReportContext
) {
    /**
     * Used only by writeWorkflowOutputs: it indents objects and arrays with the system line feed
     * and puts a space after the colon in each field/value pair.
     */
    private val prettyPrinter: DefaultPrettyPrinter = DefaultPrettyPrinter()
        .withObjectIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
        .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
        .withSeparators(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))

    /**
     * Returns the written index.html; the browser is opened only after every file, including
     * workflow_outputs.json, has been written.
     */
    fun writeReport(isOpenReport: Boolean): File {
        val reportConfig = context.reportConfiguration.configuration
        ReportUtils.ensureDirectory(reportConfig.outputDirectory)
        val file = File(reportConfig.outputDirectory, "index.html")
        // Rendering already writes test_data.json and the Mermaid text files into
        // outputDirectory/assets as a side effect, before index.html itself exists.
        val html = renderHtml(File(reportConfig.outputDirectory))
        if (!file.parentFile.exists()) {
            file.mkdirs()
        }
        file.outputStream().writer(Charsets.UTF_8).use { writer -> writer.write(html) }
        val outputDir = file.parentFile
        // Unlike the assets, workflow_outputs.json lands next to index.html, not in the assets
        // subfolder.
        writeWorkflowOutputs(outputDir)

        if (isOpenReport) {
            ReportUtils.openInBrowser(file.absolutePath)
        }

        return file
    }

    private fun renderHtml(resourcesDir: File): String {
        // Stats come first because the thresholds and the final status are both derived from their
        // coveragePercent, missedEndpoints and failedCount.
        val stats = buildStats()
        val successCriteria = buildThresholds(stats)
        val testData = exportTestData(resourcesDir)
        val operations = buildOperations()
        val diagramSections = buildDiagrams(resourcesDir)
        // The JSON form carries only keys, titles, DOM ids and node lookups; the Mermaid chart
        // text itself stays in diagramSections.
        val diagramSectionsJson = serializeDiagrams(diagramSections)
        val runInfo = buildRunInfo()
        val status = computeStatus(stats, successCriteria)
        val durationFormatted = ReportUtils.formatDuration(stats.totalDuration)

        // multiSpec is true only when summarizeByWorkflow yields more than one section.
        val reportModel = TemplateVariables(
            report = runInfo,
            result = status,
            statistics = stats,
            successCriteria = successCriteria,
            systemsUnderTest = buildTestResults(),
            multiSpec = operations.size > 1,
            tableSections = operations,
            tableRows = buildWorkflows(),
            sources = buildSources(),
            totalTimeInWords = durationFormatted,
            generatedOn = formatTimestamp(),
            version = context.reportVersion,
            jsonTestData = testData,
            diagramSections = diagramSections,
            jsonDiagramData = diagramSectionsJson
        )

        val templateEngine = createTemplateEngine()
        val thymeleafContext = Context()
        thymeleafContext.setVariables(reportModel.toMap())
        // The template name resolves to the classpath resource templates/report/index.html via
        // createTemplateEngine's prefix and suffix.
        return templateEngine.process("report/index", thymeleafContext)
    }

    private fun buildRunInfo(): ReportVariables {
        val reportConfig = context.reportConfiguration.configuration
        return ReportVariables(
            pageTitle = reportConfig.title,
            logo = reportConfig.logo,
            logoAltText = reportConfig.logoAltText,
            pageHeading = reportConfig.heading
        )
    }

    private fun buildStats(): ReportStats {
        // Every test result record is folded into ReportStats through accumulate; totalEndpoints
        // is then replaced by the total step count from the coverage statistics, so that figure
        // does not come from the records.
        val base = context.coverageReport.testResultRecords.fold(ReportStats()) { acc, result ->
            acc.accumulate(result)
        }
        return base.copy(totalEndpoints = context.coverageReport.statistics.totalStepsCount)
    }

    private fun buildThresholds(stats: ReportStats): ReportSuccessCriteria {
        val cfg = context.reportConfiguration.successCriteria
        val minCoverage = cfg.minThresholdPercentageOrDefault
        val maxMissed = cfg.maxMissedEndpointsInSpecOrDefault
        // Both limits must hold: with a minimum of 70 and a maximum of 0 missed, 80 percent
        // coverage with 1 missed endpoint still fails.
        val passes = stats.coveragePercent >= minCoverage && stats.missedEndpoints <= maxMissed
        // The timeout falls back to 6000 ms when the test configuration has none; it is only
        // reported and plays no part in criteriaMet.
        return ReportSuccessCriteria(
            criteriaMet = passes,
            minimumThresholdPercentage = minCoverage,
            maximumSkippedSteps = maxMissed,
            timeoutInMilliseconds = context.testConfiguration.testTimeoutInMilliseconds ?: 6000L,
            enforce = cfg.enforceOrDefault
        )
    }

    private fun computeStatus(
        stats: ReportStats,
        thresholds: ReportSuccessCriteria
    ): ApprovalStatus {
        val noFailures = stats.failedCount == 0
        // With enforce off the criteria are ignored, yet any failed record still rejects. For
        // example, failedCount 0 with criteria not met gives APPROVED when enforce is false and
        // REJECTED when it is true.
        val thresholdsSatisfied = !thresholds.enforce || thresholds.criteriaMet
        return if (noFailures && thresholdsSatisfied) ApprovalStatus.APPROVED else ApprovalStatus.REJECTED
    }

    private fun buildTestResults(): List<TestResultRow> {
        // One row per API: the protocol goes into the result slot, the source into responseType
        // and the base URL into details.
        return context.coverageReport.allApisInformation.map { info ->
            TestResultRow(
                operation = info.apiName,
                result = info.protocol,
                responseType = info.source,
                details = info.baseUrl
            )
        }
    }

    private fun buildSources(): List<ContractSource> {
        return context.testConfiguration.specificationSources.map { spec ->
            ContractSource(
                testSpecFiles = spec.test.map { it.specPathInConfig },
                stubSpecFiles = spec.mock.map { it.specPathInConfig },
                provider = spec.type,
                uri = when (spec.type) {
                    // A git source shows its repository, and a filesystem source its directory or
                    // else the current working directory path; any other provider, or a git source
                    // with no repository, shows "Unknown".
                    SourceProvider.git -> spec.repository ?: "Unknown"
                    SourceProvider.filesystem -> spec.directory ?: WorkingDirectory().path
                    else -> "Unknown"
                },
                branch = spec.branch
            )
        }
    }

    private fun formatTimestamp(): String {
        // Local time at render, with English day and month names and a 12-hour clock whose AM/PM
        // marker follows the minutes without a space.
        val formatter = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy h:mma", Locale.ENGLISH)
        return LocalDateTime.now().format(formatter)
    }

    private fun buildWorkflows(): List<WorkflowRow> {
        // One row per coverage row across all specs; the status filter is built from the records
        // whose spec id, workflow and step all equal the row's, and a row with no such record gets
        // a filter built from an empty list.
        return context.coverageReport.coverageRows.map { workflow ->
            val coverage = workflow.result
            val statusFilter = WorkflowStatusFilter.fromResults(
                context.coverageReport.testResultRecords.filter {
                    it.specId == workflow.specFile &&
                        it.workflow == workflow.workflow &&
                        it.step == workflow.step
                }
            )
            WorkflowRow(
                specFile = workflow.specFile,
                specCoveragePercentage = workflow.coveragePercent,
                workflow = workflow.workflow,
                step = workflow.step,
                result = coverage,
                implemented = workflow.coverageShown,
                statusFilter = statusFilter,
                actionCount = workflow.count
            )
        }
    }

    private fun buildOperations(): List<OperationRow> {
        // One section per workflow summary; specKey is the hex form of the spec id so the page can
        // use it inside DOM ids.
        return context.coverageReport.summarizeByWorkflow().map { op ->
            OperationRow(
                specId = op.specId,
                specTitle = op.displayName,
                specKey = toHex(op.specId),
                rows = buildStepRows(op.coverageRows)
            )
        }
    }

    /**
     * Same mapping as buildWorkflows but for one section's rows; each row rescans every record, so
     * the work grows with rows times records.
     */
    private fun buildStepRows(stepRows: List<WorkflowCoverageRow>): List<WorkflowRow> {
        return stepRows.map { step ->
            val coverage = step.result
            val statusFilter = WorkflowStatusFilter.fromResults(
                context.coverageReport.testResultRecords.filter {
                    it.specId == step.specFile &&
                        it.workflow == step.workflow &&
                        it.step == step.step
                }
            )
            WorkflowRow(
                specFile = step.specFile,
                specCoveragePercentage = step.coveragePercent,
                workflow = step.workflow,
                step = step.step,
                result = coverage,
                implemented = step.coverageShown,
                statusFilter = statusFilter,
                actionCount = step.count
            )
        }
    }

    // Writes the indented JSON as an asset and returns the compact form for embedding in the page.
    private fun exportTestData(resourcesDir: File): String {
        // A fresh mapper is needed because INDENT_OUTPUT is switched on below; the compact string
        // must be produced before that call or the embedded copy would be indented too.
        val mapper = ObjectMapper()
        val grouped = context.coverageReport.testResultRecords.groupResults()
        val minified = mapper.writeValueAsString(grouped)
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        val pretty = mapper.writeValueAsString(grouped)
        writeAsset(resourcesDir.canonicalPath, "test_data.json", pretty)
        return minified
    }

    private fun writeWorkflowOutputs(resourcesDir: File) {
        val mapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
        // Workflow outputs are combined with the test result records before being written.
        val aggregated = ArazzoOutputAggregator.aggregate(context.coverageReport.workflowOutputs, context.coverageReport.testResultRecords)
        File(resourcesDir, "workflow_outputs.json").writer(Charsets.UTF_8).use { writer ->
            mapper.writer(prettyPrinter).writeValue(writer, aggregated)
        }
    }

    private fun buildDiagrams(resourcesDir: File): List<ArazzoHtmlDiagramSection> {
        // LinkedHashMap keeps the first-seen order of spec ids, so sections appear in the order of
        // the records.
        val resultsBySpec = LinkedHashMap<String, MutableList<ArazzoTestResultRecord>>()
        context.coverageReport.testResultRecords.forEach {
            resultsBySpec.getOrPut(it.specId) { mutableListOf() }.add(it)
        }

        val sections = mutableListOf<ArazzoHtmlDiagramSection>()
        resultsBySpec.forEach { (specId, results) ->
            val specSource = context.coverageReport.findSpecSource(specId) ?: return@forEach
            val specKey = toHex(specId)
            val byInput = LinkedHashMap<String, MutableList<ArazzoTestResultRecord>>()
            results.forEach {
                // Records are split by input context name; each context becomes one diagram built
                // from only its own records.
                byInput.getOrPut(it.inputContext.contextName) { mutableListOf() }.add(it)
            }
            val diagrams = mutableListOf<ArazzoHtmlDiagram>()
            byInput.forEach { (key, value) ->
                val contextKey = toHex(key)
                val chart = MermaidFlowchart(specId, specSource.feature, value).toMermaid()

                // Listeners get the raw context name and the chart text before the asset is
                // written.
                context.coverageReport.hooks.onEachListener { it.onContextDiagrams(key, chart) }

                // Asset file names use MD5 of the hex keys to keep them short and file-system safe.
                val diagramId = md5Hex(specKey) + "-" + md5Hex(contextKey) + "-mermaid.txt"
                writeAsset(resourcesDir.canonicalPath, diagramId, chart)
                // Hex keeps the id to the characters 0-9 and a-f; spec "a" with context "b" gives
                // "diagram-61-62".
                val domId = "diagram-$specKey-$contextKey"
                diagrams.add(ArazzoHtmlDiagram(contextKey, domId, chart, key))
            }
            // Falls back to the raw spec id when the source has no display name.
            val specTitle = specSource.specDisplayName ?: specId
            sections.add(
                ArazzoHtmlDiagramSection(
                    specId = specId,
                    specTitle = specTitle,
                    specKey = specKey,
                    diagrams = diagrams,
                    nodeLookup = buildNodeLookup(specSource.feature)
                )
            )
        }
        return sections
    }

    private fun serializeDiagrams(sections: List<ArazzoHtmlDiagramSection>): String {
        val mapper = ObjectMapper()
        // Spec ids are unique here because the sections come from keys of a map, so associate
        // overwrites nothing.
        val payload = sections.associate { section ->
            section.specId to mapOf(
                "specTitle" to section.specTitle,
                "specKey" to section.specKey,
                "nodeLookup" to section.nodeLookup.mapValues { (_, value) -> value.toMap() },
                "diagrams" to section.diagrams.map {
                    mapOf(
                        "key" to it.key,
                        "displayName" to it.displayName,
                        "domId" to it.domId
                    )
                }
            )
        }
        return mapper.writeValueAsString(payload)
    }

    /**
     * Templates are loaded from the classpath under "templates/" with an ".html" suffix, read as
     * UTF-8 in HTML mode.
     */
    fun createTemplateEngine(): TemplateEngine {
        val templateResolver = ClassLoaderTemplateResolver().apply {
            suffix = ".html"
            prefix = "templates/"
            characterEncoding = "UTF-8"
            templateMode = TemplateMode.HTML
        }

        return TemplateEngine().apply {
            setTemplateResolver(templateResolver)
        }
    }

    /**
     * Maps Mermaid node ids to the workflow, step or action they stand for, with keys built by
     * idOf, pairId and tripleId for the three levels; when a key repeats, the later entry
     * overwrites the earlier one.
     */
    private fun buildNodeLookup(feature: ActionGroup): Map<String, ArazzoHtmlDiagramNode> {
        val lookup = mutableMapOf<String, ArazzoHtmlDiagramNode>()
        feature.steps.forEach { workflow ->
            lookup[MermaidFlowchart.idOf(workflow.workflowId)] = ArazzoHtmlDiagramNode(
                level = "WORKFLOW",
                workflow = workflow.workflowId
            )
            workflow.steps.forEach { step ->
                lookup[MermaidFlowchart.pairId(workflow.workflowId, step.stepId)] = ArazzoHtmlDiagramNode(
                    level = "STEP",
                    workflow = workflow.workflowId,
                    step = step.stepId
                )
                // If an action name appears in both onSuccess and onFailure, the two yield the
                // same key and the onFailure entry is kept.
                collectActions(step).forEach { action ->
                    lookup[MermaidFlowchart.tripleId(workflow.workflowId, step.stepId, action.name)] = ArazzoHtmlDiagramNode(
                        level = "ACTION",
                        workflow = workflow.workflowId,
                        step = step.stepId,
                        action = action.name
                    )
                }
            }
        }
        return lookup
    }

    private fun writeAsset(targetDir: String, fileName: String, content: String) {
            val assetsDir = "$targetDir/assets"
            // Parent folders are created on every call, and Files.write with no options replaces
            // any existing file of the same name.
            val path = Paths.get(assetsDir, fileName)
            path.parent.toFile().mkdirs()
            Files.write(path, content.toByteArray(Charsets.UTF_8))
    }

    /**
     * Each UTF-8 byte becomes two lowercase hex digits, so "Ab" gives "4162"; masking with 0xFF
     * keeps bytes above 0x7F positive, so "é" gives "c3a9" rather than a sign-extended value.
     */
    private fun toHex(value: String): String =
        value.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Always 32 lowercase hex characters, however long the input.
     */
    private fun md5Hex(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun collectActions(step: io.ralraro.arazzo.internal.step.ArazzoStep): List<io.ralraro.arazzo.internal.step.FlowAction> {
        // Actions are listed with onSuccess first, then onFailure.
        return step.onSuccess + step.onFailure
    }
}
