package io.ralraro.linter

import io.ralraro.license.core.LicenseNotFoundException
import io.ralraro.linter.api.LintRequest
import io.ralraro.linter.api.LintResultStatus
import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.engine.LintRule
import io.ralraro.linter.internal.engine.RuleExecutor
import io.ralraro.linter.internal.engine.SpecLinter
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.parsing.OpenApiParser
import io.ralraro.linter.internal.report.LintReportWriter
import io.ralraro.linter.internal.run.LintRunContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.InvocationTargetException

private const val requiredRule = "no-required-schema-properties-undefined"

/** A profile that runs one rule, as an error. */
internal val oneRuleConfig = """
    profiles:
      default:
        rules:
          override:
            $requiredRule: error
""".trimIndent()

/** orders.yaml requires `total` without declaring it; the clean copy requires only `id`. */
internal fun cleanOrders(bad: File): File =
    File(bad.parentFile, "clean-orders.yaml").apply { writeText(bad.readText().replace("required: [id, total]", "required: [id]")) }

/**
 * Lints a spec as SpecLinter does, with the licence check that RuleExecutor makes before each rule
 * (the licence stand-in always refuses) left out: the run's own (private) steps, called in order.
 */
internal fun lintBehindLicenceCheck(document: OpenApiDocument, context: LintRunContext): LintResult {
    @Suppress("UNCHECKED_CAST")
    val rules = SpecLinter.step("collectRuleFindings", document, context) as List<LintRule>
    val run = SpecLinter.step("createLintRun", document) as LintContext
    RuleExecutor.runAll(rules, run, context.metadata, action = { _, _ -> })
    return SpecLinter.step("buildLintResult", run, context, document.version) as LintResult
}

private fun Any.step(name: String, vararg args: Any): Any? {
    val method = javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }
    try {
        return method.invoke(this, *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/** Jobs L1 (reports of `lint`) and L5 (the linter API) on a spec with a rule violation and on a clean one. */
class LintReportsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the linter API refuses at the licence check and, behind it, fails the bad spec and passes the clean one`() {
        val bad = linterFile(dir, "orders.yaml")
        val clean = cleanOrders(bad)
        val config = RalraroLinter.loadConfig(File(dir, "ralraro-linter.yaml").apply { writeText(oneRuleConfig) }.toPath(), dir.toPath())
        fun request(spec: File) = LintRequest(spec.readText(), spec.path, "default")

        assertThrows<LicenseNotFoundException> { RalraroLinter.lint(request(clean), config) }

        fun behind(spec: File): LintResult = request(spec).let {
            lintBehindLicenceCheck(OpenApiParser.parse(it.source, it.sourcePath), config.forProfile(it.profile))
        }
        val badResult = behind(bad)
        val cleanResult = behind(clean)
        assertEquals(LintResultStatus.FAILURE, RalraroLinter.summarizeLintResult(badResult).result)
        assertTrue(RalraroLinter.sarifReport(request(bad), badResult).contains(requiredRule))
        assertEquals(LintResultStatus.SUCCESS, RalraroLinter.summarizeLintResult(cleanResult).result)
        assertFalse(RalraroLinter.sarifReport(request(clean), cleanResult).contains(requiredRule))
    }

    @Test
    fun `lint's SARIF and HTML reports show the violation of the bad spec and none for the clean one`() {
        val bad = linterFile(dir, "orders.yaml")
        val clean = cleanOrders(bad)
        val context = LintConfigLoader.loadConfigFromPath(
            File(dir, "ralraro-linter.yaml").apply { writeText(oneRuleConfig) }.path, baseDir = dir.toPath()
        )
        val results = listOf(bad, clean).map { it.path to lintBehindLicenceCheck(OpenApiParser.parseFile(it.path), context) }
        val writer = LintReportWriter(OutputFormat.sarif, "test", dir.toPath())

        val (badSarif, cleanSarif) = results.map { (path, result) -> writer.writeLintReport(result, path, context).toFile().readText() }
        val html = writer.writeHtmlReports(results, context).toFile().parentFile.walk().filter { it.isFile }.joinToString("\n") { it.readText() }

        assertTrue(badSarif.contains(requiredRule) && badSarif.contains("Required property 'total' is not defined."), badSarif)
        assertFalse(cleanSarif.contains(requiredRule), cleanSarif)
        assertTrue(html.contains("Required property 'total' is not defined."), html.take(2000))
        assertEquals(listOf(1, 0), results.map { it.second.totals.errors })
    }
}
