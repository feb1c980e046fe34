/*
 * Reports schemas whose type list names anything other than the seven JSON Schema type names.
 * SchemaCollector gathers schema scopes from the semantic model, and each scope's location is
 * resolved in the syntax model. SchemaUtils.getTypes then reads the types that are checked against
 * jsonTypes.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class SchemaUnclearRule : LintRule {
    override val ruleId: String = "schema-unclear"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collect(context.semanticModel).forEach { scope ->
            val node = context.syntaxModel.resolveNode(scope.location) ?: return@forEach
            val types = SchemaUtils.getTypes(node).toSet()
            // A schema with no types passes. ["string", "date"] is reported because of "date", and
            // the match is case-sensitive, so "String" is reported too.
            if (types.isNotEmpty() && types.any { it !in jsonTypes }) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Schema is unclear",
                    location = scope.location,
                )
            }
        }
    }

    companion object {
        /**
         * These exact names are accepted as clear types; anything else in a type list makes the
         * schema unclear.
         */
        private val jsonTypes = setOf(
            "object",
            "array",
            "string",
            "number",
            "integer",
            "boolean",
            "null"
        )
    }
}
