/*
 * Flags JSON objects in OAS2 and OAS3_0 documents where a textual $ref sits beside other keys.
 * apply returns early for any other version and otherwise visits every node through forEachNode.
 * checkRefSiblings reports one problem per sibling key, located at that sibling rather than at the
 * $ref.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class RefHasSiblingsRule : LintRule {
    override val ruleId: String = "ref-has-siblings"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.S

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // OAS3_1 and any other version fall outside this set, so the rule reports nothing for
        // them.
        val isApplicableVersion = context.semanticModel.document.version in
            setOf(OpenApiSpecVersion.OAS2, OpenApiSpecVersion.OAS3_0)
        if (!isApplicableVersion) return

        context.syntaxModel.forEachNode { located ->
            checkRefSiblings(context, config, located)
        }
    }

    private fun checkRefSiblings(
        context: LintContext,
        config: RuleConfig,
        located: JsonUtils.LocatedNode
    ) {
        val node = located.node
        if (!node.isObject) return

        // path yields a missing node rather than null, so an absent $ref fails isTextual. A $ref
        // whose value is an object, such as a property named $ref, is also skipped.
        val refNode = node.path("\$ref")
        if (!refNode.isTextual) return
        // A size of 1 means $ref is the only key, so there are no siblings to report.
        if (node.size() <= 1) return

        // For example, {"$ref": "#/a", "description": "x", "example": 1} yields two problems, one
        // for description and one for example.
        node.properties().forEach { (key, _) ->
            if (key == "\$ref") return@forEach

            reportProblem(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "\$ref must not be placed next to any other properties.",
                location = SourceLocation(
                    source = context.semanticModel.document.source,
                    pointer = located.pointer + "/" + SourceLocation.escapePointerFragment(key)
                )
            )
        }
    }
}
