/*
 * Checks the parent links in the top-level `tags` array of OpenAPI 3.2 documents. A first pass
 * collects the index, name and parent of each tag. A second pass reports each parent that names no
 * defined tag and each parent chain that loops back on itself. Each report points at
 * `#/tags/<index>/parent`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class NoInvalidTagParentsRule : LintRule {
    override val ruleId: String = "spec-no-invalid-tag-parents"
    override val maturity = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(complianceLevel: Strictness): RuleConfig {
        return severityFor(complianceLevel, Strictness.RECOMMENDED)
    }

    override fun apply(ctx: LintContext, cfg: RuleConfig) {
        if (ctx.semanticModel.document.version != OpenApiSpecVersion.OAS3_2) return

        // A missing `tags` entry, or one that is not an array, ends the check without any report.
        val tags = ctx.syntaxModel.resolvePointer("#/tags") ?: return
        if (!tags.isArray) return

        // Each entry holds the tag's array index (used in reports), its name and its parent name,
        // or null when it has none.
        val entries = mutableListOf<Triple<Int, String, String?>>()
        tags.forEachIndexed { index, tag ->
            val name = tag["name"] ?: return@forEachIndexed
            // A tag without a text `name` is left out, so it cannot serve as a parent and is never
            // checked itself.
            if (!name.isTextual) return@forEachIndexed
            // A `parent` that is not text is treated as absent.
            val parent = tag["parent"]?.takeIf { it.isTextual }?.asText()
            entries.add(Triple(index, name.asText(), parent))
        }

        val defined = entries.map { it.second }.toSet()
        // If two tags share a name, `associate` keeps the parent of the last one, and that is the
        // link the chain walk follows.
        val parentMap = entries.associate { it.second to it.third }
        entries.forEach { (index, name, parent) ->
            if (parent == null) return@forEach
            // An undefined parent is reported and the cycle walk is skipped for that tag.
            if (parent !in defined) {
                reportProblem(
                    ctx, ruleId, cfg,
                    "Tag parent '$parent' is not defined in the API description.",
                    SourceLocation(ctx.semanticModel.document.source, "#/tags/$index/parent")
                )
                return@forEach
            }

            // Follow the parent chain; meeting an already visited tag means a cycle
            val chain = linkedSetOf(name)
            var current: String? = parent
            while (current != null) {
                // `add` returns false when a name is already in the chain. For example, with A→B
                // and B→A, the chain for A is {A, B}, and the next step returns to A, so a cycle
                // is reported. The same happens when B is checked, and also for any tag whose
                // chain leads into that loop.
                if (!chain.add(current)) {
                    reportProblem(
                        ctx, ruleId, cfg,
                        "Circular reference detected in tag parent hierarchy for tag '$name'.",
                        SourceLocation(ctx.semanticModel.document.source, "#/tags/$index/parent")
                    )
                    break
                }
                // The walk ends at a tag with no parent, or at a name missing from the map, such
                // as an undefined parent further up the chain.
                current = parentMap[current]
            }
        }
    }
}
