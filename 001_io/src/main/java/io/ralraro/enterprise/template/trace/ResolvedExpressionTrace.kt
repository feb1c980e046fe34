/*
 * Pairs an InterpolationSource selection with the value it resolved to.
 */
package io.ralraro.enterprise.template.trace

data class ResolvedExpressionTrace<N>(
    val selection: InterpolationSource,
    val resolvedValue: N,
)
