/*
 * Flags operations whose 429 response is declared but has no Retry-After header. apply walks the
 * path-kind operations of the semantic model and reads the node at responses/429 under each. Any
 * finding goes to reportProblem with the config that configFor derives from strictness.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.entries.EntryKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class RetryAfter429Rule: LintRule {
    override val ruleId: String = "retry-after-for-429"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {

        context.semanticModel.operations()
            .filter { it.kind == EntryKind.PATH }
            .forEach { path ->
                val location = path.location.child("responses").child("429")

                // Operations without a 429 response are not checked at all.
                val response = context.getNodeAt(location) ?: return@forEach
                // A 429 entry is skipped if it is not an object, or if it is an object such as {}
                // with none of description, content, headers or $ref.
                if (!response.isObject || (!response.has("description") && !response.has("content") && !response.has("headers") && !response.has("\$ref"))) {
                    return@forEach
                }

                if (!hasHeader(response, "Retry-After")) {
                    // The finding points at the headers child even when that child is absent.
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "429 responses should define `Retry-After` header.",
                        location = location.child("headers"),
                    )
                }
            }
    }
}
