/*
 * Checks what each info object's `license` holds. It needs a non-blank text `url`, or for OpenAPI
 * 3.1 and 3.2 either a non-blank text `url` or `identifier`. apply reads the spec version from the
 * semantic model for each license. getReportMessage picks the message for that same version, and
 * the report sits at the `license` child location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InfoLicenseStrictRule : LintRule {
	override val ruleId = "info-license-strict"
	override val maturity = RuleMaturityLevel.platinum
	override val category = LintCategory.METADATA
	override val context = LintScope.R

	override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)

	override fun apply(lintContext: LintContext, ruleConfig: RuleConfig) {
		val infoNodes = lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.INFO)
		infoNodes.forEach { node ->
			if (!node.node.isObject) return@forEach

			// A missing or non-object `license` is not reported by this rule.
			val license = node.node.get("license") ?: return@forEach
			if (!license.isObject) return@forEach

			val version = lintContext.semanticModel.document.version
			val valid = when (version) {
				OpenApiSpecVersion.OAS3_1, OpenApiSpecVersion.OAS3_2 -> {
					// path yields a missing node for absent keys, and takeIf drops non-text
					// values. For example, `url: 5` or `url: "  "` is invalid, while `identifier:
					// MIT` alone is valid only for 3.1 and 3.2.
					license.path("url").takeIf { it.isTextual }?.asText()?.isNotBlank() == true ||
						license.path("identifier").takeIf { it.isTextual }?.asText()?.isNotBlank() == true
				}
				else -> license.path("url").takeIf { it.isTextual }?.asText()?.isNotBlank() == true
			}

			if (!valid) {
				// The message branches on the same version, so it names `identifier` only when the
				// check accepted it.
				reportProblem(lintContext, ruleId, ruleConfig, message = getReportMessage(lintContext.semanticModel.document.version), location = node.location.child("license"))
			}
		}
	}

	private fun getReportMessage(version: OpenApiSpecVersion): String {
		return when (version) {
			OpenApiSpecVersion.OAS3_1, OpenApiSpecVersion.OAS3_2 -> "License object should contain one of the fields: `url`, `identifier`."
			else -> "License object should contain `url` field."
		}
	}
}
