/*
 * Flags component schema names that fail lowerCamelPattern, one report per failing name in the
 * map's key order. A document without components or schemas gives an empty map and no reports.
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

internal class SchemaCamelCaseRule : LintRule {
        override val ruleId: String = "schema-definition-camel-case"
        override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
        override val category: LintCategory = LintCategory.METADATA
        override val context: LintScope = LintScope.C

        override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = context.semanticModel.document.openApi.components?.schemas.orEmpty()
        // matches needs the whole name to fit the pattern, so a name that fits only in part is
        // still reported.
        schemas.keys.filterNot { it.matches(lowerCamelPattern) }.forEach { schemaName ->
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Schema names should use camelCase.",
                location = SourceLocation(context.semanticModel.document.source, "#/components/schemas").child(schemaName).key(),
            )
        }
    }
}
