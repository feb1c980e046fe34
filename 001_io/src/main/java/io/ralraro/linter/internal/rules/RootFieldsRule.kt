/*
 * Raises one document-level problem at pointer `#`. It fires when the document lacks a non-blank
 * `openapi` value, lacks an `info` object, or has no path other than the two health endpoints.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class RootFieldsRule : LintRule {
	override val ruleId = "incomplete-spec"
	override val maturity = RuleMaturityLevel.baseline
	override val category = LintCategory.METADATA
	override val context = LintScope.C

	override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT)

	override fun apply(lintContext: LintContext, ruleConfig: RuleConfig) {
		val root = lintContext.syntaxModel.getDocument()
		// A null document makes both this and hasInfo false through the safe calls, which is
		// enough to trigger the report.
		val hasOpenApi = root?.path("openapi")?.asText()?.isNotBlank() == true
		val hasInfo = root?.path("info")?.isObject == true
		val hasPaths = lintContext.syntaxModel.getPaths().isNotEmpty()
		// Health endpoints alone do not count as a real set of paths
		val hasNonHealthPath = lintContext.syntaxModel.getPaths().any { it.path != "/health" && it.path != "/health/info" }

		// Only one problem is reported, however many of the four conditions fail.
		if (!hasOpenApi || !hasInfo || !hasPaths || !hasNonHealthPath) {
			reportProblem(
				context = lintContext,
				ruleId = ruleId,
				config = ruleConfig,
				message = "API specification must include all required root-level fields (openapi, info, paths).",
				location = SourceLocation(lintContext.semanticModel.document.source, "#"),
			)
		}
	}
}
