/*
 * Reports each inline `info` object that lacks a `license` key by filtering the syntax model's
 * INFO nodes. Non-objects and `$ref` objects are dropped first, and the report points at the info
 * object itself rather than at a `license` child.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InfoLicenseRule : LintRule {
	override val ruleId = "info-license"
	override val maturity = RuleMaturityLevel.silver
	override val category = LintCategory.METADATA
	override val context = LintScope.R

	override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)

	override fun apply(lintContext: LintContext, ruleConfig: RuleConfig) {
		lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.INFO)
			.filter { it.node.isObject }
			.filterNot { it.node.has("\$ref") }
			.filterNot { it.node.has("license") }
			.forEach { reportProblem(lintContext, ruleId, ruleConfig, "Info object should contain `license` field.", it.location) }
	}
}
