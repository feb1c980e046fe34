/*
 * Records how the node at a JSON pointer was templated: either its whole text was one expression,
 * or it was split into parts whose rendered output is resolvedText. TemplateTraceIndex keys
 * entries by pointer.
 */
package io.ralraro.enterprise.template.trace

import com.fasterxml.jackson.core.JsonPointer

sealed interface TemplateNodeTrace<N> {
    val pointer: JsonPointer
    val originalText: String

    data class WholeExpressionTemplateNodeTrace<N>(
        override val pointer: JsonPointer,
        override val originalText: String,
        val expression: ResolvedExpressionTrace<N>,
    ): TemplateNodeTrace<N>

    data class InterpolatedTemplateNodeTrace<N>(
        override val pointer: JsonPointer,
        override val originalText: String,
        val parts: List<TemplatePartTrace<N>>,
        val resolvedText: String,
    ): TemplateNodeTrace<N>
}
