/*
 * One piece of an interpolated node: literal text kept as is, or an expression with its trace and
 * rendered text.
 */
package io.ralraro.enterprise.template.trace

sealed interface TemplatePartTrace<N> {
    data class LiteralTemplatePartTrace<N>(
        val text: String,
    ): TemplatePartTrace<N>

    data class ExpressionTemplatePartTrace<N>(
        val resolvedText: String,
        val expression: ResolvedExpressionTrace<N>,
    ): TemplatePartTrace<N>
}
