/*
 * Reports gaps in the contact details of each OpenAPI info node found in the syntax model. Info
 * nodes that are not objects, or that have no contact entry, are passed over. A contact entry that
 * is not an object gets one problem on the contact itself. Otherwise name, email and url are each
 * checked on their own, so one contact can raise up to three problems.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ContactInformationRule: LintRule {
    override val ruleId: String = "contact-information"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        for (infoNode in lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.INFO)) {
            if (!infoNode.node.isObject()) continue

            // A missing contact entry is not reported; only a contact that is present but
            // incomplete is.
            val contact = infoNode.node.get("contact") ?: continue
            if (!contact.isObject) {
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Contact object should define `name`, `email` and `url`.",
                    location = infoNode.location.child("contact"),
                )
                continue
            }

            // Each field is checked independently, so a contact with only a name reports email and
            // url separately, each at its own child location, and a value that is not a string or
            // is blank counts as undefined.
            for (field in listOf("name", "email", "url")) {
                val value = contact.path(field)
                if (!value.isTextual() || value.asText().isBlank()) {
                    lintContext.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Contact object should define `$field`.",
                        location = infoNode.location.child("contact").child(field),
                    )
                }
            }
        }
    }
}
