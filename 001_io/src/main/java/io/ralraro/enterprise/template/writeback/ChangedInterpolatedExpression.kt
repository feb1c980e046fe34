package io.ralraro.enterprise.template.writeback

import io.ralraro.enterprise.template.trace.TemplatePartTrace

/**
 * Links an expression part to the value requested for it and that value's raw text.
 */
internal data class ChangedInterpolatedExpression<N>(
    val requestedValue: N,
    val requestedRawValue: String,
    val expressionPart: TemplatePartTrace.ExpressionTemplatePartTrace<N>,
)
