package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic

// Carries a diagnostic only; suppression and stack trace capture are disabled.
internal class CriterionParseException(
    val error: CriterionExpressionDiagnostic,
) : RuntimeException(null, null, false, false)
