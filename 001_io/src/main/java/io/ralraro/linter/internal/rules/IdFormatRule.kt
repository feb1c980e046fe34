/*
 * Flags `id` properties of component schemas whose type is not "string", reporting at the
 * property's `type` child location. Every schema from SchemaCollector is narrowed by JSON pointer
 * before its type is checked.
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

internal class IdFormatRule : LintRule {
	override val ruleId = "id-format"
	override val maturity = RuleMaturityLevel.gold
	override val category = LintCategory.SCHEMA
	override val context = LintScope.C

	override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

	override fun apply(lintContext: LintContext, ruleConfig: RuleConfig) {
		val componentProperties = SchemaCollector.collect(lintContext.semanticModel)
		componentProperties.forEach { (schema, location) ->
			val path = location.pointer ?: return@forEach
			if (!path.startsWith("#/components/schemas/")) return@forEach
			// With the prefix check, this matches pointers such as
			// `#/components/schemas/User/properties/id`; nested ones like
			// `.../Order/properties/item/properties/id` pass too.
			if (!path.endsWith("/properties/id")) return@forEach
			// Any other type, including none at all, is reported.
			if (schema.type == "string") return@forEach
			val typeLocation = location.child("type")
			reportProblem(lintContext, ruleId, ruleConfig, "Property `id` should be a string.", typeLocation)
		}
	}
}
