/*
 * Reports every integer-typed schema gathered by SchemaCollector whose `format` is not in the
 * companion set of allowed formats. The problem points at the schema's `format` child location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class IntegerFormatRule : LintRule {
	private companion object {
		/**
		 * Matching is exact and case-sensitive, so `Int32` does not count.
		 */
		val formats = setOf("int32", "int64", "bigint")
	}

	override val ruleId = "integer-format-defined"
	override val maturity = RuleMaturityLevel.gold
	override val category = LintCategory.SCHEMA
	override val context = LintScope.C

	override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

	override fun apply(lintContext: LintContext, ruleConfig: RuleConfig) {
		SchemaCollector.collect(lintContext.semanticModel).forEach { (schema, location) ->
			if (schema.type != "integer") return@forEach
			// An absent format is not in the set, so it is reported, as is any other value such as
			// `int16` or `uint64`.
			if (schema.format in formats) return@forEach

			reportProblem(
				lintContext,
				ruleId,
				ruleConfig,
				"Integer schemas should define format `int32`, `int64` or `bigint`.",
				location.child("format"),
			)
		}
	}
}
