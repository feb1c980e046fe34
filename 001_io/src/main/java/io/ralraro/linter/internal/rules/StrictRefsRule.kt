/*
 * Reports every $ref field whose JSON pointer location is not among the accepted places. The
 * syntax model visits each node, and every object node that holds a $ref key is checked against
 * the pattern in the companion object. A mismatch is reported at the pointer of the $ref field
 * itself.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

@Suppress("unused")
internal class StrictRefsRule : LintRule {
    override val ruleId = "spec-strict-refs"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.METADATA
    override val context = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val model = lintContext.syntaxModel
        model.forEachNode { location -> checkRefField(lintContext, this, config, location) }
    }

    private fun checkRefField(
        lintContext: LintContext,
        rule: StrictRefsRule,
        config: RuleConfig,
        location: JsonUtils.LocatedNode
    ) {
        val node = location.node
        // Non-object nodes and objects without a $ref key are ignored.
        if (!node.isObject || !node.has("\$ref")) return

        val pointer = location.pointer
        // For example, #/components/schemas/Pet/properties/name matches through the properties
        // branch, while #/info does not and is reported at #/info/$ref.
        val isValid = pattern.matches(pointer)

        if (!isValid) {
            val message = "Field \$ref is not expected here."
            lintContext.reportProblem(
                rule.ruleId,
                config,
                message,
                SourceLocation(lintContext.semanticModel.document.source, "$pointer/\$ref")
            )
        }
    }

    private companion object {
        /**
         * JSON pointer locations at which a `$ref` field is accepted.
         */
        val pattern: Regex =
            Regex(
                """^#/(paths/[^/]+(/((get|put|post|delete|options|head|patch|trace)/(parameters/\d+|requestBody|responses/[^/]+|callbacks/[^/]+)|parameters/\d+))?|components/(schemas|responses|parameters|requestBodies|examples|headers|securitySchemes|links|callbacks)/[^/]+|.+/(schema|items|additionalProperties|not|properties/[^/]+|(allOf|anyOf|oneOf)/\d+))$"""
            )
    }
}
