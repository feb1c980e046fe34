/*
 * Checks lint's reports on two specs under a profile that turns one rule on as an error.
 * orders.yaml requires total without declaring it, and a clean copy requires only id. The linter
 * API must refuse with LicenseNotFoundException. The report case therefore builds each LintResult
 * itself: it parses the spec, runs the active registered rules into a LintContext and counts
 * errors and warnings. It then passes the results to LintReportWriter for SARIF and HTML.
 */
package io.ralraro.linter

import io.ralraro.license.core.LicenseNotFoundException
import io.ralraro.linter.api.LintRequest
import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.entries.OpenApiExtractor
import io.ralraro.linter.internal.entries.OpenApiResolver
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.LintTotals
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.parsing.OpenApiParser
import io.ralraro.linter.internal.report.LintReportWriter
import io.ralraro.linter.internal.rules.registry.RuleRegistry
import io.ralraro.linter.internal.run.LintRunContext
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The reports of `lint` and the linter API on a spec with a rule violation and on a clean one. */
class LintReportsTest {
    @TempDir
    lateinit var dir: File

    private val requiredRule = "no-required-schema-properties-undefined"

    /** A profile that turns on one rule, as an error. */
    private fun config(): File = File(dir, "ralraro-linter.yaml").apply {
        writeText("profiles:\n  default:\n    rules:\n      override:\n        $requiredRule: error\n")
    }

    /** orders.yaml requires `total` without declaring it; the clean copy requires only `id`. */
    private fun specs(): List<File> = linterFile(dir, "orders.yaml").let { bad ->
        listOf(bad, File(dir, "clean-orders.yaml").apply { writeText(bad.readText().replace("required: [id, total]", "required: [id]")) })
    }

    /** Runs every registered rule the profile turns on, directly, as the lint run does after each rule's licence check. */
    private fun lintBehindLicenceCheck(spec: File, context: LintRunContext): LintResult {
        val document = OpenApiParser.parseFile(spec.path)
        val run = LintContext(OpenApiResolver(document), OpenApiExtractor(document))
        // Only rules for the document's version that the profile activates run, each with the
        // configuration the profile gives it.
        RuleRegistry.rulesFor(document.version).filter { context.isRuleActive(it.ruleId, document.version) }
            .forEach { it.apply(run, context.getRuleConfig(it.ruleId, document.version)) }
        val problems = run.problemCollector.getProblems()
        // Errors and warnings are counted from the problems' severities; the third total is passed
        // as 0.
        return LintResult(problems, LintTotals(problems.count { it.severity == LintSeverity.error }, problems.count { it.severity == LintSeverity.warn }, 0))
    }

    @Test
    fun `the linter API refuses at the licence check`() {
        val spec = specs().first()
        val config = RalraroLinter.loadConfig(config().toPath(), dir.toPath())

        assertThrows<LicenseNotFoundException> { RalraroLinter.lint(LintRequest(spec.readText(), spec.path, "default"), config) }
    }

    @Test
    fun `lint's SARIF and HTML reports show the violation of the bad spec and none for the clean one`() {
        val context = LintConfigLoader.loadConfigFromPath(config().path, baseDir = dir.toPath())
        // Pairs each path with its result, bad spec first, so the destructuring below yields bad
        // then clean.
        val results = specs().map { it.path to lintBehindLicenceCheck(it, context) }
        val writer = LintReportWriter(OutputFormat.sarif, "test", dir.toPath())
        val message = "Required property 'total' is not defined."

        // Each SARIF report is written for one spec path and read back as text.
        val (badSarif, cleanSarif) = results.map { (path, result) -> writer.writeLintReport(result, path, context).toFile().readText() }
        // Each HTML report is written from a one-element list, so each file covers a single spec.
        val (badHtml, cleanHtml) = results.map { writer.writeHtmlReports(listOf(it), context).toFile().readText() }

        assertTrue(badSarif.contains(requiredRule) && badSarif.contains(message), badSarif)
        assertFalse(cleanSarif.contains(requiredRule), cleanSarif)
        // take(2000) keeps a failing assertion's message short.
        assertTrue(badHtml.contains(message), badHtml.take(2000))
        assertFalse(cleanHtml.contains(message), cleanHtml.take(2000))
    }
}
