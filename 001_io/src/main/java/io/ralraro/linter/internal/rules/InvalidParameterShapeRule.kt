/*
 * Flags parameter schemas that are arrays with no "items" keyword. Each parameter comes from the
 * semantic model, and its location is reused as a syntax-tree path: the rule resolves the "schema"
 * child there and reports at that same location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InvalidParameterShapeRule : LintRule {
    override val ruleId: String = "invalid-parameter-shape"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val parameters = lintContext.semanticModel.parameters()
        for (parameter in parameters) {
            val schemaNode = lintContext.syntaxModel.resolveNode(parameter.location.child("schema"))
            // A missing schema or a non-object value, such as a boolean schema, gives nothing to
            // inspect, so the parameter is skipped.
            if (schemaNode == null || !schemaNode.isObject) {
                continue
            }

            // checkArrayItems in MissingSchemaFallbackRule skips any path with a "parameters"
            // segment, so parameter arrays get this check here. "items": null still counts as
            // present because has only tests for the key.
            if (SchemaUtils.hasType(schemaNode, "array") && !schemaNode.has("items")) {
                lintContext.reportProblem(
                    ruleId,
                    config, "Array Parameter has no items schema defined, defaulting to empty schema",
                    parameter.location.child("schema")
                )
            }
        }
    }

}
