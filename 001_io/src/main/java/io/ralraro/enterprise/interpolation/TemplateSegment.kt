/*
 * Models the three shapes a parsed template string can take: plain text, a single expression, or
 * text mixed with expressions.
 */
package io.ralraro.enterprise.interpolation

import io.ralraro.enterprise.template.model.TemplateNode

sealed interface TemplateSegment {
    data object Literal : TemplateSegment
    data class WholeExpression(val expression: TemplateNode.TemplateExpression) : TemplateSegment
    data class Interpolated(val parts: List<TemplateNode>) : TemplateSegment
}
