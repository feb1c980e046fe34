/*
 * Reports each inline `info` object in the syntax model that lacks a `contact` key, placing the
 * problem where `contact` would sit. apply filters the INFO nodes and passes each remaining node
 * to reportMissingContact, which builds the report with named arguments.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.IndexedOpenApiNode
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InfoContactRule : LintRule {
	override val ruleId = "info-contact"
	override val maturity = RuleMaturityLevel.gold
	override val category = LintCategory.METADATA
	override val context = LintScope.R

	override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

	override fun apply(lintContext: LintContext, ruleConfig: RuleConfig) {
		lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.INFO)
			.filter { it.node.isObject }
			.filterNot { it.node.has("\$ref") }
			.filterNot { it.node.has("contact") }
			.forEach { reportMissingContact(lintContext, it, ruleConfig) }
	}

	/**
	 * The location is the info node's `contact` child, not the info object itself.
	 */
	private fun reportMissingContact(lintContext: LintContext, node: IndexedOpenApiNode, ruleConfig: RuleConfig) {
		reportProblem(
			context = lintContext,
			ruleId = ruleId,
			config = ruleConfig,
			message = "Info object should contain `contact` field.",
			location = node.location.child("contact"),
		)
	}
}
