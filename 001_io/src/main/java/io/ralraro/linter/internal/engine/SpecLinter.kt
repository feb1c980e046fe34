/*
 * Decides whether a file or in-memory text looks like an OpenAPI or Swagger spec, parses it, runs
 * the selected rules and turns the collected problems into a LintResult with totals and maturity.
 * Detection and parse failures are turned into a result holding a single error problem instead of
 * escaping as exceptions. The parsed path runs collectRuleFindings, createLintRun,
 * RuleExecutor.runAll and buildLintResult in that order, since the problem collector is only
 * filled during execution. lintDocument also reports the failure kind, which lintContent discards.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.MaturityAssessor
import io.ralraro.linter.internal.api.ProblemCollector
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.run.LintRunContext
import io.ralraro.linter.internal.assertion.RuleEvaluator
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.entries.OpenApiExtractor
import io.ralraro.linter.internal.entries.OpenApiResolver
import io.ralraro.linter.internal.parsing.OpenApiParser
import io.ralraro.linter.internal.parsing.UnsupportedVersionException
import io.ralraro.linter.internal.rules.registry.RuleRegistry
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.LintTotals
import io.ralraro.linter.internal.model.SourceLocation
import java.nio.file.Files
import java.nio.file.Path

object SpecLinter {
    /**
     * Rule id used when neither a file nor its content is recognised as a spec.
     */
    private const val unsupportedSpecRuleId = "unsupported-specification"

    /**
     * Rule id used when the parser throws UnsupportedVersionException.
     */
    private const val unrecognisedSpecVersionRuleId = "unrecognised-spec-version"

    /**
     * A missing path or a read error yields false, so such files are reported as unsupported
     * rather than throwing.
     */
    private fun isSpecFile(path: String): Boolean {
        val p = Path.of(path)
        if (!Files.exists(p)) return false

        // Only the first 64 lines are inspected to detect the spec type
        val head = runCatching {
            // use closes the reader even though take stops reading early; any exception is caught
            // and getOrElse returns false from isSpecFile itself.
            Files.newBufferedReader(p).use { reader ->
                reader.lineSequence().take(64).joinToString("\n")
            }
        }.getOrElse { return false }

        return isSpecContent(head)
    }


    /**
     * YAML keys must start the text or a line, while JSON keys match quoted anywhere; trimStart
     * lets leading whitespace pass the startsWith checks, e.g. "\n  openapi: 3.0.0" matches, but
     * "info:\n  openapi: x" does not.
     */
    private fun isSpecContent(content: String): Boolean {
        val s = content.trimStart()
        return s.contains("\nopenapi:")
                || s.startsWith("openapi:")
                || s.contains("\"openapi\"")
                || s.contains("\nswagger:")
                || s.startsWith("swagger:")
                || s.contains("\"swagger\"")
    }

    /**
     * Detection and parsing use the normalized path, while the message quotes the path as given;
     * only parse exceptions are caught here, not those from lintParsedSpec.
     */
    fun lintFile(path: String, context: LintRunContext): LintResult {
        val normalizedPath = context.normalizePath(path)
        if (!isSpecFile(normalizedPath)) {
            return singleProblemResult(
                ruleId = unsupportedSpecRuleId,
                file = normalizedPath,
                message = "Unable to determine a supported spec type for file '$path'."
            )
        }

        return runCatching { OpenApiParser.parseFile(normalizedPath) }.fold(
            onSuccess = { lintParsedSpec(it, context) },
            onFailure = { parseFailureResult(normalizedPath, it) }
        )
    }

    fun lintContent(content: String, name: String, context: LintRunContext): LintResult =
        lintDocument(content, name, context).result

    /**
     * The default maxSize of 5 * 1024 * 1024 = 5,242,880 is handed to the parser.
     */
    fun lintDocument(
        content: String,
        name: String,
        context: LintRunContext,
        maxSize: Int = 5 * 1024 * 1024
    ): SpecLintOutcome {
        // Unlike the file path, which reads 64 lines, the whole content is scanned here.
        if (!isSpecContent(content)) {
            return SpecLintOutcome(
                result = singleProblemResult(
                    ruleId = unsupportedSpecRuleId,
                    file = name,
                    message = "Unable to determine a supported spec type for document '$name'."
                ),
                failure = SpecFailureKind.UNSUPPORTED
            )
        }

        // On success the failure kind stays at its null default.
        return runCatching { OpenApiParser.parse(content, name, maxSize) }.fold(
            onSuccess = { SpecLintOutcome(lintParsedSpec(it, context)) },
            onFailure = { throwable ->
                SpecLintOutcome(
                    result = parseFailureResult(name, throwable),
                    failure = if (throwable is UnsupportedVersionException) {
                        SpecFailureKind.UNSUPPORTED
                    } else {
                        SpecFailureKind.INVALID
                    }
                )
            }
        )
    }

    /**
     * When type filtering leaves no rules, the notes result is returned before any resolver or
     * extractor is built.
     */
    private fun lintParsedSpec(doc: OpenApiDocument, context: LintRunContext): LintResult {
        val rules = collectRuleFindings(doc, context)
        if (context.hasRuleTypes && rules.isEmpty()) return noRulesResult(context)
        val lintRun = createLintRun(doc)
        RuleExecutor.runAll(rules, lintRun, context.metadata)
        return buildLintResult(lintRun, context, doc.version)
    }

    /**
     * Assertion rules come first, then active built-ins wrapped with their per-version config;
     * this list order is what runAll receives.
     */
    private fun collectRuleFindings(doc: OpenApiDocument, context: LintRunContext): List<LintRule> {
        val assertions = RuleEvaluator.validate(
            document = doc,
            rules = context.getFilteredRules(doc.version),
        )
        val builtins = RuleRegistry.rulesFor(doc.version)
            .filter { context.isRuleActive(it.ruleId, doc.version) }
            .map { ConfiguredLintRule(it, context.getRuleConfig(it.ruleId, doc.version)) }
        return assertions + builtins
    }

    /**
     * A new ProblemCollector per document keeps problems from separate calls apart.
     */
    private fun createLintRun(doc: OpenApiDocument): LintContext {
        return LintContext(
            semanticModel = OpenApiResolver(doc),
            syntaxModel = OpenApiExtractor(doc),
            problemCollector = ProblemCollector()
        )
    }

    private fun buildLintResult(
        lintContext: LintContext,
        runContext: LintRunContext,
        version: OpenApiSpecVersion
    ): LintResult {
        // Only errors carry the rule's maturity; warnings and other severities get null.
        val problems = lintContext.problemCollector.getProblems().map { problem ->
            val ruleType = runContext.getRuleType(problem.ruleId, version)
            val ruleMaturity = runContext.getRuleMaturity(problem.ruleId, version)
            problem.copy(
                type = ruleType,
                requiredForMaturity = if (problem.severity == LintSeverity.error) {
                    ruleMaturity
                } else {
                    null
                }
            )
        }
        // Example: an ignored error, an error and a warning give errors 1, warnings 1, ignored 1.
        val activeProblems = problems.filter { !it.ignored }
        val totals = LintTotals(
            errors = activeProblems.count { it.severity == LintSeverity.error },
            warnings = activeProblems.count { it.severity == LintSeverity.warn },
            ignored = problems.count { it.ignored }
        )
        // Maturity is assessed on the full list, ignored problems included.
        val maturity = MaturityAssessor.assess(runContext, version, problems)

        return LintResult(problems = problems, totals = totals, maturity = maturity)
    }

    private fun parseFailureResult(name: String, throwable: Throwable): LintResult {
        // Any exception other than a version problem is reported under the "no-unresolved-refs"
        // id.
        val ruleId = when (throwable) {
            is UnsupportedVersionException -> unrecognisedSpecVersionRuleId
            else -> "no-unresolved-refs"
        }
        val message = throwable.message ?: "Unable to parse OpenAPI document."
        return singleProblemResult(
            ruleId = ruleId,
            file = name,
            message = message
        )
    }

    /**
     * Always one error at the document root pointer "#/", with totals of 1, 0 and 0 and no
     * maturity.
     */
    private fun singleProblemResult(
        ruleId: String,
        file: String,
        message: String
    ): LintResult {
        return LintResult(
            problems = listOf(
                LintProblem(
                    ruleId = ruleId,
                    severity = LintSeverity.error,
                    message = message,
                    location = listOf(
                        SourceLocation(
                            source = file,
                            pointer = "#/"
                        )
                    )
                )
            ),
            totals = LintTotals(errors = 1, warnings = 0, ignored = 0)
        )
    }

    /**
     * Totals are all zero and the notes list the requested rule types.
     */
    private fun noRulesResult(context: LintRunContext): LintResult =
        LintResult(
            problems = emptyList(),
            totals = LintTotals(errors = 0, warnings = 0, ignored = 0),
            notes = listOf(
                "No rules belong to types: ${context.ruleTypes.joinToString(", ")}.",
                "0 rules selected, so no rules were executed or evaluated."
            )
        )
}
