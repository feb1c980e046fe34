package io.ralraro.enterprise.template.writeback

import io.ralraro.enterprise.template.trace.TemplatePartTrace

/**
 * Links an expression part to its rendered text; the inferred node may be null.
 */
internal data class ChangedInterpolatedExpression<N>(
    val inferredValueNode: N?,
    val renderedValue: String,
    val expressionPart: TemplatePartTrace.ExpressionTemplatePartTrace<N>,
)
