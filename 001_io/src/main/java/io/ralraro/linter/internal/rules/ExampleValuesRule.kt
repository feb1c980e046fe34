/*
 * Reports example objects in OpenAPI 3.2 documents that combine fields which cannot be used
 * together. `apply` walks every node of the syntax model. `visit` keeps only objects that look
 * like examples and then tests four pairs of conflicting fields.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.ref.JsonUtils.LocatedNode
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ExampleValuesRule : LintRule {
    override val ruleId: String = "spec-example-values"
    override val maturity = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.EXAMPLES
    override val context: LintScope = LintScope.R

    override fun configFor(complianceLevel: Strictness): RuleConfig {
        return severityFor(complianceLevel, Strictness.RECOMMENDED, Strictness.LENIENT)
    }

    override fun apply(ctx: LintContext, cfg: RuleConfig) {
        if (ctx.semanticModel.document.version != OpenApiSpecVersion.OAS3_2) return

        // Each node is passed to `visit` separately, so no state is carried from one node to the
        // next.
        ctx.syntaxModel.forEachNode { node ->
            visit(ctx, this, cfg, node)
        }
    }


    /**
     * The `rule` parameter supplies only the id used in reports; `apply` passes `this`.
     */
    private fun visit(ctx: LintContext, rule: LintRule, config: RuleConfig, located: LocatedNode) {
        if (!located.node.isObject()) return
        // Only inspect nodes that look like example objects
        val isMediaExample = located.key == "example"
        val isExamplesMapEntry = located.pointer.contains("/examples/")
        // An object passes this filter if its key is null, if its key is `example`, or if its
        // pointer contains `/examples/` at any depth. Any other keyed object is skipped.
        if (located.key != null && !isMediaExample && !isExamplesMapEntry) {
            return
        }

        // Only the presence of these keys is tested; their values are never inspected.
        val hasValue = located.node.has("value")
        val hasExternalValue = located.node.has("externalValue")
        val hasDataValue = located.node.has("dataValue")
        val hasSerializedValue = located.node.has("serializedValue")

        // `when` stops at the first branch that matches, so each object gets at most one report.
        // For example, an object with `value`, `externalValue` and `dataValue` is reported only
        // for the `value`/`externalValue` pair.
        when {
            hasValue && hasExternalValue -> {
                reportProblem(
                    ctx, rule.ruleId, config,
                    "The 'value' and 'externalValue' fields of an example object are mutually exclusive.",
                    SourceLocation(ctx.semanticModel.document.source, located.pointer)
                )
            }

            // This pair is tested only when `value` and `externalValue` did not both appear.
            hasSerializedValue && hasExternalValue -> {
                reportProblem(
                    ctx, rule.ruleId, config,
                    "The 'serializedValue' and 'externalValue' fields of an example object are mutually exclusive.",
                    SourceLocation(ctx.semanticModel.document.source, located.pointer)
                )
            }

            // The last two branches point the report at the `value` field. The first two point at
            // the example object itself.
            hasValue && hasDataValue -> {
                reportProblem(
                    ctx, rule.ruleId, config,
                    "The 'value' filed must be absent if 'dataValue' is present in an example object.",
                    SourceLocation(ctx.semanticModel.document.source, located.pointer + "/value")
                )
            }

            hasValue && hasSerializedValue -> {
                reportProblem(
                    ctx, rule.ruleId, config,
                    "The 'value' filed must be absent if 'serializedValue' is present in an example object.",
                    SourceLocation(ctx.semanticModel.document.source, located.pointer + "/value")
                )
            }
        }
    }
}
