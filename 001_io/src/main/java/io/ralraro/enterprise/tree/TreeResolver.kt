/*
 * Rebuilds a node tree for write-back by walking it with JSON pointers. At each pointer it looks
 * up a template trace. Whole-expression traces go to ErrorNodeBuilder and interpolated ones to
 * TemplateWriteBack. Without a trace, objects and arrays are rebuilt from their recursively
 * resolved children, and other values are returned unchanged. Issues and external changes from the
 * children are concatenated in child order.
 */
package io.ralraro.enterprise.tree

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.errors.ErrorNodeBuilder
import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.json.template.JsonLikeProperty
import io.ralraro.enterprise.json.template.JsonLikeType
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplateTraceIndex
import io.ralraro.enterprise.template.writeback.TemplateWriteBack
import io.ralraro.enterprise.template.writeback.result.WriteBackValueResult

internal class TreeResolver<N>(
    private val lookup: TemplateTraceIndex<N>,
    private val accessor: JsonLikeAdapter<N>,
    private val leafResolver: TemplateWriteBack<N>,
    private val referenceResolver: ErrorNodeBuilder<N>
) {
    fun resolve(templated: N, pointer: JsonPointer): WriteBackValueResult<N> {
        // A trace found at this pointer ends the descent, so the children of a traced node are
        // never visited here.
        return lookup.nodeAt(pointer)?.let { trace ->
            when(trace) {
                is TemplateNodeTrace.WholeExpressionTemplateNodeTrace -> referenceResolver.build(templated, pointer, trace)
                is TemplateNodeTrace.InterpolatedTemplateNodeTrace -> leafResolver.writeBack(templated, pointer, trace)
            }
        } ?: when(accessor.kindOf(templated)) {
            JsonLikeType.OBJECT -> resolveObject(templated, pointer)
            JsonLikeType.ARRAY -> resolveArray(templated, pointer)
            else -> WriteBackValueResult(templated)
        }
    }

    private fun resolveObject(templated: N, pointer: JsonPointer): WriteBackValueResult<N> {
        val results = accessor.propertiesOf(templated).map { property ->
            val updatedPointer = pointer.appendProperty(property.key)
            val result = resolve(property.value, updatedPointer)
            // Each property keeps its key and position; only its value is replaced by the resolved
            // one.
            JsonLikeProperty(result.value, property.key) to result
        }.toList()
        val issues = results.flatMap { (_, result) -> result.issues }
        val value = accessor.fromProperties(properties = results.map { (property,_) -> property })
        val otherChanges = results.flatMap { (_, result) -> result.externalValueChanges }
        return WriteBackValueResult(value, issues, otherChanges)
    }

    private fun resolveArray(templated: N, pointer: JsonPointer): WriteBackValueResult<N> {
        val results = accessor.elementsOf(templated).map { element ->
            val updatedPointer = pointer.appendIndex(element.index)
            resolve(element.value, updatedPointer)
        }.toList()
        val issues = results.flatMap(WriteBackValueResult<N>::issues)
        val value = accessor.fromElements(results.map(WriteBackValueResult<N>::value))
        val otherChanges = results.flatMap(WriteBackValueResult<N>::externalValueChanges)
        return WriteBackValueResult(value, issues, otherChanges)
    }
}
