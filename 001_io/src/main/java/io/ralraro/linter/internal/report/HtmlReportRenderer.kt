/*
 * Turns SARIF lint results into one self-contained HTML page. renderHtml serializes each schema to
 * JSON, joins them into a JSON array, parses that into a Jackson tree for the Thymeleaf template,
 * and inlines the favicon and script as strings. renderProblems first builds one schema from raw
 * problems, then takes the same path.
 */
package io.ralraro.linter.internal.report

import com.fasterxml.jackson.databind.ObjectMapper
import io.github.detekt.sarif4k.SarifSchema210
import io.github.detekt.sarif4k.SarifSerializer
import io.ralraro.linter.internal.location.LintReportWriter as LintReportFormatter
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.reporter.RawReportType
import java.util.Base64
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver

object HtmlReportRenderer {
    fun renderHtml(reports: List<SarifSchema210>, type: RawReportType = RawReportType.LINTER): String {
        // The when has no else branch, so it must cover every RawReportType value; a new value
        // needs a label here before this compiles.
        val reportLabel = when (type) {
            RawReportType.LINTER -> "Lint report"
            RawReportType.MOCK -> "Mock report"
            RawReportType.TEST -> "Test report"
            RawReportType.BCC -> "BCC report"
            RawReportType.SPEC_METADATA_REPORT -> "Spec metadata report"
        }
        // Each schema becomes one array element, so two reports give "[{...},{...}]" and an empty
        // list gives "[]".
        val sarifJson = reports.joinToString(separator = ",", prefix = "[", postfix = "]") { schema -> SarifSerializer.toJson(schema) }
        val context = Context()
        context.setVariable("report", ObjectMapper().readTree(sarifJson))
        context.setVariable("pageTitle", "Ralraro $reportLabel")
        context.setVariable("reportType", reportLabel)
        val faviconUrl = HtmlReportRenderer::class.java.getResource("/templates/ctrf-report/favicon.ico")
        // A missing favicon yields an empty string.
        val faviconData = faviconUrl?.readBytes()?.let { Base64.getEncoder().encodeToString(it) } ?: ""
        context.setVariable("faviconData", faviconData)
        // The script resource is required; without it the !! throws before any rendering.
        val scriptUrl = HtmlReportRenderer::class.java.getResource("/templates/sarif-report/index.js")!!
        val scriptContent = String(scriptUrl.readBytes(), Charsets.UTF_8)
        context.setVariable("scriptContent", scriptContent)
        return createTemplateEngine().process("sarif-report/index", context)
    }

    fun renderProblems(problems: List<LintProblem>, options: LintReportFormatter.FormatOptions): String {
        // The type argument is left out, so problem reports are always labelled "Lint report".
        return renderHtml(listOf(LintReportFormatter.toSarifSchemaFromProblems(problems, options)))
    }

    private fun createTemplateEngine(): TemplateEngine {
        val engine = TemplateEngine()
        val resolver = ClassLoaderTemplateResolver()
        resolver.prefix = "/templates/"
        resolver.suffix = ".html"
        resolver.characterEncoding = "UTF-8"
        // The template name "sarif-report/index" resolves to /templates/sarif-report/index.html on
        // the classpath.
        resolver.isCacheable = false
        engine.setTemplateResolver(resolver)
        return engine
    }
}
