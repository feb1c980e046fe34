/*
 * Hands the document root to a TreeResolver built over the trace index, starting at the empty JSON
 * pointer. It then copies the document with the resolved root and passes on the resolver's issues
 * and external value changes.
 */
package io.ralraro.enterprise.engine.template.writeback

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.json.template.JsonLikeAccessor
import io.ralraro.enterprise.json.template.TemplateableDocument
import io.ralraro.enterprise.template.trace.TemplateTraceIndex
import io.ralraro.enterprise.errors.ErrorNodeBuilder
import io.ralraro.enterprise.template.writeback.TemplateWriteBack
import io.ralraro.enterprise.template.writeback.result.TemplateWriteBackResult
import io.ralraro.enterprise.tree.TreeResolver

class ValueResolver<N>(private val nodeFactory: JsonLikeAccessor<N>) {
    fun resolve(tree: TemplateTraceIndex<N>, templateable: TemplateableDocument<N>): TemplateWriteBackResult<N> {
        // With no traced nodes there is nothing to write back, so the input document is wrapped as
        // is and no resolver is built.
        if (tree.nodes.isEmpty()) return TemplateWriteBackResult(templateable)

        val adapter = templateable.adapter
        val errorNodeBuilder = ErrorNodeBuilder<N>(nodeFactory, adapter)
        val writeBack = TemplateWriteBack(nodeFactory, adapter)
        val treeResolver = TreeResolver(tree, adapter, writeBack, errorNodeBuilder)

        // The empty pointer addresses the whole document, so resolution starts at the top.
        val pointer = JsonPointer.empty()
        val result = treeResolver.resolve(templateable.root, pointer)

        return TemplateWriteBackResult(writeBackDocument = templateable.copy(root = result.value), issues = result.issues, externalValueChanges = result.externalValueChanges)
    }
}
