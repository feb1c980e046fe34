/*
 * Builds Result.Failure values for three template error kinds: expression parsing, value parsing
 * and interpolation. Each public method puts a fixed reason prefix before the caller's detail. It
 * passes that reason, the message, the matching TemplateRuleViolation and the optional location to
 * buildFailure. The class holds no state, so one instance can be reused.
 */
package io.ralraro.enterprise.template.failure

import io.ralraro.core.Result
import io.ralraro.core.RuleViolation
import io.ralraro.core.RuleViolationReport
import io.ralraro.core.SourceLocation

class TemplateFailures {
    fun parseFailure(
        detail: String,
        message: String,
        location: SourceLocation? = null,
    ): Result.Failure = buildFailure(
        reason = "Template parsing failed: $detail",
        message = message,
        violation = TemplateRuleViolation.TEMPLATE_PARSE_FAILED,
        location = location,
    )

    fun valueFailure(
        detail: String,
        message: String,
        location: SourceLocation? = null,
    ): Result.Failure = buildFailure(
        reason = "Template value parsing failed: $detail",
        message = message,
        violation = TemplateRuleViolation.TEMPLATE_VALUE_FAILED,
        location = location,
    )

    fun interpolationFailure(
        detail: String,
        message: String,
        location: SourceLocation? = null,
    ): Result.Failure = buildFailure(
        reason = "Template interpolation failed: $detail",
        message = message,
        violation = TemplateRuleViolation.TEMPLATE_INTERPOLATION_FAILED,
        location = location,
    )

    /**
     * Every failure carries exactly one cause and a fresh report holding one violation; location
     * stays null when the caller omits it.
     */
    private fun buildFailure(
        reason: String,
        message: String,
        violation: RuleViolation,
        location: SourceLocation?,
    ): Result.Failure = Result.Failure(
        causes = listOf(Result.FailureCause(reason)),
        message = message,
        violationReport = RuleViolationReport().withViolation(violation),
        location = location,
    )
}
