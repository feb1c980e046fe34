/*
 * Flags each schema collected from the semantic model that is typed as a string but sets none of
 * maxLength, enum or const. Each collected location is resolved to its raw node with getNodeAt,
 * and the keyword checks run on that node. The report points at the schema's own location.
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

internal class StringMaxLengthOrEnumRule : LintRule {
    override val ruleId: String = "string-max-length-or-enum"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collectSchemas(context.semanticModel).forEach { located ->
            val schemaNode = context.getNodeAt(located.location) ?: return@forEach
            if (!hasType(schemaNode, "string")) return@forEach
            // Any one of the three keywords is enough. For example, {"type":"string","enum":["a"]}
            // passes, and so does a string schema with only maxLength set.
            if (schemaNode.has("maxLength") || schemaNode.has("enum") || schemaNode.has("const")) return@forEach

            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "String schemas should define `maxLength`, `enum`, or `const`.",
                location = located.location
            )
        }
    }
}
