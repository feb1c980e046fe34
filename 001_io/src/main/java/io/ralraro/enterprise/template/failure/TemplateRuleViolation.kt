/*
 * Defines the three violations that TemplateFailures attaches to template failures, each with a
 * fixed id, title and summary; none passes a severity, so all take the ERROR default.
 */
package io.ralraro.enterprise.template.failure

import io.ralraro.core.IssueSeverity
import io.ralraro.core.RuleViolation
import io.ralraro.core.RuleViolationSnapshot

enum class TemplateRuleViolation(
    override val id: String,
    override val title: String,
    override val summary: String? = null,
    override val severity: IssueSeverity = IssueSeverity.ERROR,
) : RuleViolation {
    TEMPLATE_PARSE_FAILED (
        id = "T0001",
        title = "Template parsing failed",
        summary = "The template expression could not be parsed",
    ),

    TEMPLATE_VALUE_FAILED (
        id = "T0002",
        title = "Template value parsing failed",
        summary = "The resolved template value could not be parsed into the target document value type",
    ),

    TEMPLATE_INTERPOLATION_FAILED (
        id = "T0003",
        title = "Template interpolation failed",
        summary = "The resolved template value could not be rendered into interpolated text",
    );

    /**
     * Only delegates to the RuleViolation default, so every entry builds its snapshot as the
     * interface does.
     */
    override fun snapshot(documentationUrl: String): RuleViolationSnapshot {
        return super.snapshot(documentationUrl)
    }
}
