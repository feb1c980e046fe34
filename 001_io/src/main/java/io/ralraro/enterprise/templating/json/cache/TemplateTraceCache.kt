package io.ralraro.enterprise.templating.json.cache

// Program class missing from the parts: io.ralraro.enterprise.templating.json.cache.TemplateTraceCache
// (written from its callers).
import io.ralraro.enterprise.json.template.JsonLikeAccessor
import io.ralraro.enterprise.json.template.TemplateAction
import io.ralraro.enterprise.json.template.TemplateableDocument
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplateTraceIndex
import io.ralraro.enterprise.template.writeback.result.TemplateIssue
import io.ralraro.enterprise.template.writeback.result.TemplateWriteBackResult

/**
 * Writes an edited document back onto the templates its trace index recorded: a string that still
 * holds the value its template resolved to gets the template text back; an interpolated string
 * that was changed keeps the new text and is reported.
 */
class TemplateTraceCache<N>(private val accessor: JsonLikeAccessor<N>) {
    fun resolve(traceIndex: TemplateTraceIndex<N>, document: TemplateableDocument<N>): TemplateWriteBackResult<N> {
        if (traceIndex.nodes.isEmpty()) return TemplateWriteBackResult(document)
        val issues = mutableListOf<TemplateIssue>()
        val written = document.apply { node ->
            when (val trace = traceIndex.nodeAt(node.pointer)) {
                null -> TemplateAction.Keep
                is TemplateNodeTrace.InterpolatedTemplateNodeTrace ->
                    if (node.text == trace.resolvedText) TemplateAction.Replace(document.adapter.parseString(trace.originalText))
                    else {
                        issues.add(
                            TemplateIssue.UnsafeInterpolatedTemplateUpdate(
                                reason = "value changed",
                                message = "The template at ${node.pointer} was replaced by the edited value",
                                pointer = node.pointer,
                                originalText = trace.originalText,
                                resolvedText = trace.resolvedText,
                                modifiedText = node.text,
                            )
                        )
                        TemplateAction.Keep
                    }
                is TemplateNodeTrace.WholeExpressionTemplateNodeTrace ->
                    if (node.text == textOf(document, trace.expression.resolvedValue)) TemplateAction.Replace(document.adapter.parseString(trace.originalText))
                    else TemplateAction.Keep
            }
        }
        return TemplateWriteBackResult(written, issues)
    }

    private fun textOf(document: TemplateableDocument<N>, value: N): String =
        document.adapter.asString(value) ?: accessor.toText(value)
}
