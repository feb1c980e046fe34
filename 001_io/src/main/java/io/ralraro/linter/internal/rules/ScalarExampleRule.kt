/*
 * Flags scalar schema properties that have no example: every schema from SchemaCollector is
 * checked property by property, and reports go through the syntax model's canonical location.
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

internal class ScalarExampleRule: LintRule {
    override val ruleId: String = "scalar-property-missing-example"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.EXAMPLES
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collectSchemas(context.semanticModel).forEach { component ->
            component.schema.properties.orEmpty().forEach { (propertyName, propertySchema) ->
                val schema = propertySchema ?: return@forEach
                // Properties with no type, or of object or array type, are never flagged; any
                // non-null example passes.
                if (schema.type in setOf("string", "integer", "number", "boolean") && schema.example == null) {
                    // The pointer is built as text: a component at #/components/schemas/pet with
                    // property name gives #/components/schemas/pet/properties/name.
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Scalar property should define an example.",
                        location = component.location.copy(pointer = "${component.location.pointer}/properties/$propertyName"),
                    )
                }
            }
        }
    }
}
