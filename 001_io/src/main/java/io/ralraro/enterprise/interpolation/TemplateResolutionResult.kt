/*
 * Public outcome of resolving a templateable document: the document, its Result (success by
 * default) and its trace index.
 */
package io.ralraro.enterprise.interpolation

import io.ralraro.core.Result
import io.ralraro.enterprise.json.template.TemplateableDocument
import io.ralraro.enterprise.template.trace.TemplateTraceIndex

data class TemplateResolutionResult<N>(
        val document: TemplateableDocument<N>,
        val result: Result = Result.Success(),
        val traceIndex: TemplateTraceIndex<N> = TemplateTraceIndex()
) {
    val isSuccess: Boolean
        get() = result.isSuccess()
}
