/*
 * Wraps a resolved value with its Result and the trace index recording how it was produced.
 */
package io.ralraro.enterprise.interpolation

import io.ralraro.core.Result
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplateTraceIndex

internal data class ResolvedValue<N>(
        val value: N,
        val result: Result = Result.Success(),
        val traceIndex: TemplateTraceIndex<N> = TemplateTraceIndex()
) {
    /**
     * Returns a copy whose index also holds node; value and result stay unchanged.
     */
    fun map(node: TemplateNodeTrace<N>): ResolvedValue<N> = copy(traceIndex = traceIndex.withNode(node))
}
