/*
 * Reports required query parameters that SchemaUtils.isNonExplodedObjectQueryParam accepts but
 * whose schema makes no property mandatory. For each semantic parameter, apply resolves its node
 * and applies three filters in turn: the type check, the required flag, then the schema's required
 * array. A problem is reported at the parameter's required key only when all three let it through.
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

internal class RequiredQueryObjectConflictRule : LintRule {
    override val ruleId: String = "required-query-object-conflict"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.semanticModel.parameters().forEach { parameterEntry ->
            val parameterNode = context.syntaxModel.resolveNode(parameterEntry.location) ?: return@forEach
            // Parameters that are not resolved, or that the helper rejects, drop out before any
            // other field is read.
            if (!SchemaUtils.isNonExplodedObjectQueryParam(parameterNode)) return@forEach

            // A missing required key reads as false, so such parameters are skipped.
            val isRequired = parameterNode.path("required").asBoolean(false)
            if (!isRequired) return@forEach

            // Without a schema, path returns a missing node and get returns null. The parameter is
            // then treated as having no required properties and is reported.
            val schemaRequired = parameterNode.path("schema").get("required")
            // For example, required: [] or a non-array value such as true is reported, while
            // required: ["id"] passes.
            val hasRequiredProperties =
                schemaRequired != null &&
                    schemaRequired.isArray &&
                    schemaRequired.size() > 0

            if (hasRequiredProperties) return@forEach

            val location = parameterEntry.location.child("required")
            reportProblem(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Query parameter ${parameterEntry.parameter.name} is a required form-exploded object, but its schema does not define any required properties. Since form-exploded object parameters are represented by their properties, no property is made mandatory.",
                location = location
            )
        }
    }
}
