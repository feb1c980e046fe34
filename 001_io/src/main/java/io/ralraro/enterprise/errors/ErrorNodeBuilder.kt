/*
 * Turns an edited value at a whole-expression template position back into something to write back.
 * If the value equals the expression's resolved value, the original template text is parsed again
 * so the expression survives. Otherwise a default-style selection gets the value's text spliced
 * into the original text at the selection's range. A source selection keeps the original text and
 * records a change request for the named source at the pointer.
 */
package io.ralraro.enterprise.errors

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.engine.template.writeback.defaults.DefaultUpdateApplier
import io.ralraro.enterprise.json.template.JsonLikeAccessor
import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.template.trace.InterpolationSource
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.writeback.result.ExternalTemplateValueChange
import io.ralraro.enterprise.template.writeback.result.WriteBackValueResult

internal class ErrorNodeBuilder<N>(
    private val nodeNamer: JsonLikeAccessor<N>,
    private val nodeAccessor: JsonLikeAdapter<N>
) {
    fun build(templated: N, pointer: JsonPointer, trace: TemplateNodeTrace.WholeExpressionTemplateNodeTrace<N>): WriteBackValueResult<N> {
        // Compared with ==, so equals() on N decides whether anything was edited.
        if (templated == trace.expression.resolvedValue) {
            return WriteBackValueResult(nodeAccessor.parseString(trace.originalText))
        }
        return when(val source = trace.expression.selection) {
            is InterpolationSource.Default -> buildSimpleNode(templated, source, trace)
            is InterpolationSource.Source -> buildReferenceNode(templated, pointer, source, trace)
        }
    }

    private fun buildSimpleNode(
        templated: N,
        source: InterpolationSource.Default,
        trace: TemplateNodeTrace.WholeExpressionTemplateNodeTrace<N>
    ): WriteBackValueResult<N> {
        val name = nodeNamer.toText(templated)
        // The selection's range in the original template text is filled with the new value's text,
        // and the result is parsed as a node.
        val filledValue = DefaultUpdateApplier.spliceRange(trace.originalText, source.range, name)
        return WriteBackValueResult(nodeAccessor.parseString(filledValue))
    }

    private fun buildReferenceNode(
        templated: N,
        pointer: JsonPointer,
        source: InterpolationSource.Source,
        trace: TemplateNodeTrace.WholeExpressionTemplateNodeTrace<N>
    ): WriteBackValueResult<N> {
        val name = nodeNamer.toText(templated)
        // The template text stays as it was; the edit is reported as an external change carrying
        // both the old resolved value and the requested one, with its text form as the suggested
        // raw value.
        return WriteBackValueResult(
            value = nodeAccessor.parseString(trace.originalText),
            externalValueChanges = listOf(ExternalTemplateValueChange(
                sourceId = source.sourceId,
                resolvedValue = trace.expression.resolvedValue,
                requestedValue = templated,
                lookupName = source.lookupName,
                pointer = pointer,
                suggestedRawValue = name
            ))
        )
    }
}
